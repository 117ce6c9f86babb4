/*
 * Top-level helpers shared across the app: clamping and HSV brightness shifts, a once-per-second
 * date watcher, string and date conversions, keyboard and toast shortcuts, and startup wiring for
 * Crashlytics and Firebase. setupFirebase hands its results to the InstanceIdResultListener and
 * RemoteConfigFetchListener objects, which only log them. scanPairs combines consecutive stream
 * items with a caller-supplied function.
 */
package com.galdazo.actions.util

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.galdazo.actions.App
import com.galdazo.actions.release.R
import io.fabric.sdk.android.Fabric
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import org.threeten.bp.Clock
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.Month
import org.threeten.bp.ZoneId
import org.threeten.bp.format.TextStyle
import org.threeten.bp.temporal.TemporalUnit
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Pins value into lower..upper; for example clampFloat(1.3f, 0f, 1f) gives 1f, and if lower
 * exceeds upper the result is always lower.
 */
fun clampFloat(value: Float, lower: Float, upper: Float): Float = max(lower, min(value, upper))

/**
 * Shifts the HSV value channel by value and clamps it to 0..1, so a value of 0.8 plus 0.3 becomes
 * 1.0 while hue and saturation are kept.
 */
fun adjustBrightness(color: Int, value: Float): Int {
  val hsv = FloatArray(3)
  Color.colorToHSV(color, hsv)
  hsv[2] = clampFloat(hsv[2] + value, 0f, 1f)
  return Color.HSVToColor(hsv)
}

fun clampInt(value: Int, lower: Int, upper: Int): Int = max(lower, min(value, upper))

fun clampLong(value: Long, lower: Long, upper: Long): Long = max(lower, min(value, upper))

fun getAppContext(): Context = App.getApplication().applicationContext

/**
 * Polls the clock every second starting at once; onBackpressureLatest drops ticks a slow consumer
 * cannot take, and distinctUntilChanged emits only when the zone or local date differs from the
 * last emission.
 */
fun observeDateChanges(
  scheduler: Scheduler = Schedulers.computation(),
  clock: Clock = Clock.systemDefaultZone()
): Flowable<ZoneLocalDate> {
  return Flowable.interval(0L, 1L, TimeUnit.SECONDS, scheduler)
      .onBackpressureLatest()
      .map { ZoneLocalDate(clock.zone, LocalDate.now(clock)) }
      .distinctUntilChanged()
}

/**
 * Removes every occurrence of each character in chars; the set is escaped so characters with regex
 * meaning are matched literally.
 */
fun removeChars(input: String, chars: String): String {
  val regex = "[${Regex.escape(chars)}]"
  return input.replace(regex.toRegex(RegexOption.MULTILINE), "")
}

fun DayOfWeek.getFullDisplayName(): String = getDisplayName(TextStyle.FULL, Locale.getDefault())

fun Month.getFullDisplayName(): String = getDisplayName(TextStyle.FULL, Locale.getDefault())

/**
 * Lazy and unbounded: an offset of 7 with DAYS yields start, start plus 7 days, start plus 14 days
 * and so on, so callers must limit it with take or takeWhile.
 */
fun generateDates(start: LocalDate, offset: Long, unit: TemporalUnit) = generateSequence(start) { it.plus(offset, unit) }

fun Date.toLocalDate(zone: ZoneId): LocalDate =
  DateTimeUtils.toInstant(this).atZone(zone).toLocalDate()

/**
 * disabled(false) leaves crash reporting on, and Fabric is initialized with the built kit.
 */
fun initCrashlytics(context: Context) {
  val crashlyticsCore = CrashlyticsCore.Builder()
      .disabled(false)
      .build()
  Fabric.with(context, Crashlytics.Builder().core(crashlyticsCore).build())
}

fun hideKeyboard(context: Context, view: View) {
  val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  inputManager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun showToast(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT) {
  val toast = Toast.makeText(context, message, duration)
  // The toast appears centered at the top of the screen with no offset.
  toast.setGravity(Gravity.TOP or Gravity.CENTER, 0, 0)
  toast.show()
}

/**
 * Registers token logging, sets a minimum remote-config fetch interval of 3600 seconds with
 * defaults from an XML resource, then fetches and activates, logging the outcome.
 */
fun setupFirebase() {
  FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(InstanceIdResultListener)

  val config = FirebaseRemoteConfig.getInstance()
  val settings = FirebaseRemoteConfigSettings.Builder()
      .setMinimumFetchIntervalInSeconds(60 * 60L)
      .build()
  config.setConfigSettingsAsync(settings)
  config.setDefaultsAsync(R.xml.remote_config_defaults)
  config.fetchAndActivate().addOnCompleteListener(RemoteConfigFetchListener)
}

/**
 * Emits f(previous, current) for each item, the first one paired with seed.
 */
fun <T, R> Flowable<T>.scanPairs(seed: T, f: (T, T) -> R): Flowable<R> =
  scan(Pair(seed, seed)) { pair, next -> Pair(pair.second, next) }
      .skip(1)
      .map { f(it.first, it.second) }
