/*
 * A compound view that shows a count of at least one, with plus and minus buttons to change it.
 * Taps pass through throttled click streams into increment or decrement, which push the new count
 * into a subject. The subject's subscriber refreshes button tints and the minus button's enabled
 * state, then forwards the value to the listener. setValue feeds the same subject, so values set
 * in code also reach the listener. The subscriptions are made in onFinishInflate, which the
 * framework calls after inflating the view from XML, and are cleared on detach.
 */
package com.galdazo.actions.ui.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.jakewharton.rxbinding2.view.RxView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class NumberStepper : ConstraintLayout {

    /**
     * Carries each new count from increment, decrement and setValue to the one subscriber set up
     * in onFinishInflate.
     */
    private val valueSubject = PublishSubject.create<Int>()
    /**
     * Current value; it starts at 1, and decrement and setValue keep it at 1 or more.
     */
    private var count = 1
    private var buttonColor = Color.WHITE
    private var tintColor = Color.BLACK
    /**
     * Told of each value after the buttons are refreshed; while null, values reach no one.
     */
    private var listener : ValueListener? = null
    /**
     * Holds the three subscriptions from onFinishInflate so they can be cleared together on
     * detach.
     */
    private val disposables = CompositeDisposable()

    constructor(context : Context) : super(context) {
        init(context, null)
    }

    constructor(context : Context, attrs : AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context : Context, attrs: AttributeSet, defStyleAttr : Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    private fun decrement () {
        // At 1 a tap changes nothing and emits nothing, so count 1 stays 1 and the listener is not
        // called.
        if (count > 1) {
            count -= 1
            valueSubject.onNext(count)
        }
    }

    private fun increment () {
        count += 1
        valueSubject.onNext(count)
    }

    /**
     * Applies the stored colors to the container and both buttons, and enables minus only above 1;
     * runs after every value change and every color change.
     */
    private fun updateButtons () {
        // The value never goes below one, so the minus button is disabled there
        val atMinimum = count <= 1
        findViewById<ConstraintLayout>(ViewIds.stepperContainer).background.setTint(tintColor)
        findViewById<ImageButton>(ViewIds.plusButton).apply {
            background.setTint(buttonColor)
            drawable.setTint(tintColor)
        }
        findViewById<ImageButton>(ViewIds.minusButton).apply {
            isClickable = !atMinimum
            isEnabled = !atMinimum
            background.setTint(buttonColor)
            drawable.setTint(tintColor)
        }
    }

    fun setColors (buttonColor: Int, tintColor: Int) {
        this.tintColor = tintColor
        this.buttonColor = buttonColor
        updateButtons()
    }

    fun init (context : Context, attrs : AttributeSet?) {
        // Adds the layout's views as children of this stepper; attrs is not read.
        LayoutInflater.from(context).inflate(R.layout.view_number_stepper, this, true)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // throttleLast keeps only the last tap in each 150 ms window, so three quick taps give one
        // step. It emits on the main thread, as setValue runs, so count has one writer thread.
        RxView.clicks(findViewById<ImageButton>(ViewIds.plusButton))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .throttleLast(150L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    SoundPlayer.playSound(SoundEffect.ButtonTap)
                    increment()
                }.addTo(disposables)

        RxView.clicks(findViewById<ImageButton>(ViewIds.minusButton))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .throttleLast(150L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    SoundPlayer.playSound(SoundEffect.ButtonTap)
                    decrement()
                }.addTo(disposables)

        // observeOn moves each value to the main thread, where the buttons are refreshed before
        // the listener sees the value.
        valueSubject
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    updateButtons()
                    this.listener?.onValueSelected(it)
                }.addTo(disposables)

        // Sets the initial state: with count 1 the minus button starts disabled.
        updateButtons()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The stepper is inflated anew with its sheet, so detaching ends its taps and timers.
        disposables.clear()
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    fun setNumberStepperListener (listener : ValueListener?) {
        this.listener = listener
    }

    /**
     * Wraps the lambda so both setters store the same listener type.
     */
    fun setNumberStepperListener (lambda : ((Int) -> Unit)?) {
        if (lambda == null) listener = null
        else listener = LambdaListener(lambda)
    }

    fun setValue (value : Int) {
        // Values below 1 and the current value are ignored, so nothing is emitted twice: with
        // count 3, setValue(3) does nothing, while setValue(5) emits 5 and notifies the listener.
        if (value < 1) return
        else if (value == count) return
        else {
            count = value
            valueSubject.onNext(value)
        }
    }
}
