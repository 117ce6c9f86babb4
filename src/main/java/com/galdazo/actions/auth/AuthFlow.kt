/*
 * Routes sign-in by email to Google, Facebook, password or sign-up screens, wraps the Facebook and
 * Apple login flows as Observables that end in a Firebase credential sign-in, and turns Play
 * Billing purchases into PlayPurchase records written under the current user in the Firebase
 * database. Email routing fetches the sign-in methods known for an address and pushes a fragment
 * as a side effect of the returned Completable. Purchase queries flow through toPlayPurchase, then
 * PurchasePersister, which copies each purchase to the current user and hands the set to
 * PatchApplier for a multi-path database update. Shared state is the lazy Facebook callbackManager
 * and the cachedProducts list, and Google sign-in relies on request code 123 being used both when
 * launching and when reading the result.
 */
package com.galdazo.actions.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.fragment.app.Fragment
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.Exclude
import com.google.firebase.database.FirebaseDatabase
import com.galdazo.actions.billing.PurchaseQuery
import com.galdazo.actions.model.Model
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.Patch
import com.galdazo.actions.model.PlayPurchase
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.minusById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.sortedById
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.createUser
import com.galdazo.actions.sync.patchCollection
import com.galdazo.actions.sync.signIn
import com.galdazo.actions.membership.stripTitleSuffix
import com.galdazo.actions.util.removeChars
import com.galdazo.actions.util.replaceFragmentPush
import org.buffer.android.reactiveplaybilling.ReactivePlayBilling
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.threeten.bp.Clock
import java.util.concurrent.TimeUnit
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

/**
 * Created once on first access; FacebookLoginSource registers its callback on this same instance,
 * so Facebook login results only reach a subscriber if the activity results are passed to this
 * manager.
 */
val callbackManager: CallbackManager by lazy(FacebookManagerFactory)

/**
 * Last membership list emitted by playMembershipOptions, empty until a query succeeds; it is shown
 * first to later callers before fresh data arrives.
 */
private var cachedProducts: List<MembershipOption> = emptyList()

/**
 * Returns null for any request code other than 123, so every activity result can be passed here;
 * 123 is the code launchGoogleSignIn starts with. An ApiException from the sign-in task is logged
 * and also yields null.
 */
fun credentialFromGoogleResult(requestCode: Int, resultCode: Int, data: Intent?): AuthCredential? {
    if (requestCode != 123) return null
    val signInTask = GoogleSignIn.getSignedInAccountFromIntent(data)
    return try {
        val account: GoogleSignInAccount? = signInTask.getResult(ApiException::class.java)
        GoogleAuthProvider.getCredential(account?.idToken, null)
    } catch (e: ApiException) {
        Log.w("AUTH", "Google sign in failed", e)
        null
    }
}

/**
 * Navigation happens inside the chain, so nothing is shown until the Completable is subscribed.
 * Errors from the lookup, including the timeout, reach the subscriber.
 */
fun routeEmailSignIn(
    email: String,
    passedFragment: Fragment,
    fetchSignInMethods: (String) -> Maybe<List<String>>,
    settings: Boolean
): Completable {
    // Only an empty string is rejected; an address of spaces goes on to the lookup.
    if (email.isEmpty()) return Completable.error(IllegalArgumentException("Email can't be blank."))

    // After 15 seconds without a result the Maybe fails with a TimeoutException; switching to the
    // main thread lets the callbacks below run fragment transactions.
    return fetchSignInMethods(email)
        .timeout(15, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSuccess { signInMethods: List<String> ->
            when {
                // Order sets priority: ["password", "google.com"] launches Google, and Facebook
                // wins over password.
                signInMethods.contains("google.com") -> launchGoogleSignIn(email, passedFragment)
                signInMethods.contains("facebook.com") -> logInWithFacebook(email, passedFragment)
                signInMethods.contains("password") ->
                    showMembershipFragment(email, passedFragment, settings)
                else -> showSettingsFragment(email, passedFragment, settings)
            }
        }
        .doOnComplete {
            showSettingsFragment(email, passedFragment, settings)
        }
        .flatMapCompletable {
            Completable.complete()
        }
}

/**
 * Binds the Firebase lookup as the method source for the general overload.
 */
fun routeEmailSignIn(email: String, passedFragment: Fragment, settings: Boolean): Completable {
    return routeEmailSignIn(email, passedFragment, ::firebaseSignInMethodsForEmail, settings)
}

fun signInWithEmailAndPassword(email: String, password: String): Single<String> {
    return DataStreams.signInWithEmail(email, password)
}

/**
 * Checks the password before the name, so with both empty the error names the password; the email
 * is not checked here.
 */
fun registerWithEmail(email: String, password: String, displayName: String): Completable {
    return when {
        password.isEmpty() -> Completable.error(IllegalArgumentException("Password can't be blank."))
        displayName.isEmpty() -> Completable.error(IllegalArgumentException("Name can't be blank."))
        else -> DataStreams.createUserWithEmail(email, password, displayName)
    }
}

fun firebaseSignInMethodsForEmail(email: String): Maybe<List<String>> {
    return DataStreams.fetchSignInMethods(email)
}

/**
 * Each call builds a new billing client and connects before querying subscriptions; a null
 * skuDetails list maps to an empty list. startWith reads cachedProducts when this function is
 * called, not when the stream is subscribed, so a later cache update is not seen by an already
 * built stream.
 */
fun playMembershipOptions(activity: Activity): Observable<List<MembershipOption>> {
    val billing = ReactivePlayBilling(activity)
    return billing.connect().flatMap {
        billing.querySubscriptionsForPurchase(SkuId.queryProductDetailsParams)
    }.map { productList ->
        productList.skuDetails?.map {
            MembershipOption(it.sku, it.stripTitleSuffix, it.price)
        } ?: emptyList()
    }.doOnNext { products ->
        setCachedProducts(products)
    }.startWith(cachedProducts)
}

/**
 * Delegates to the membership package's stripTitleSuffix for use in the mapping above.
 */
private val SkuDetails.stripTitleSuffix get() = stripTitleSuffix(this)

/**
 * Feeds the raw purchase list for one type through the same conversion and persistence path as
 * queryPurchases.
 */
fun queryPurchasesOfType(skuType: String, activity: Activity): Observable<Set<PlayPurchase>> {
    val purchase = PurchaseQuery.queryPurchasesOfType(skuType, activity)
    return mapPurchasesToSet(purchase, activity.packageName)
}

fun purchaseMembership(sku: String, activity: Activity) = queryPurchasesOfType(sku, activity)

fun queryPurchases(activity: Activity): Observable<Set<PlayPurchase>> {
    val purchase = PurchaseQuery.queryPurchases(activity)
    return mapPurchasesToSet(purchase, activity.packageName)
}

fun signInWithCredential(credential: AuthCredential): Single<String> {
    return DataStreams.signInWithCredential(credential)
}

/**
 * Requests the email and public_profile read permissions; the outcome arrives through
 * callbackManager at the callback registered by FacebookLoginSource.
 */
fun logInWithFacebook(email: String, fragment: Fragment) {
    LoginManager.getInstance().logInWithReadPermissions(fragment,
        listOf("email", "public_profile"))
}

/**
 * Each LoginResult is exchanged for a Firebase sign-in, so one emission per successful Facebook
 * login; a cancelled login emits nothing and leaves the stream open.
 */
fun facebookLoginToken(): Observable<String> {
    return Observable.create(FacebookLoginSource)
        .flatMapSingle(FacebookTokenMapper::exchangeFacebookToken)
}

/**
 * Each AuthResult from the provider flow is signed in again through its own credential.
 */
fun startAppleSignIn(activity: Activity, auth: FirebaseAuth = DataStreams.auth):
        Observable<String> {
    return Observable.create(FirebaseSignInSource(auth, activity))
        .flatMapSingle(CredentialMapper::signInWithAuthResult)
}

fun launchGoogleSignIn(email: String, fragment: Fragment) {
    // Throws if the fragment is not attached to a context.
    val context: Context = fragment.context!!
    val signInIntent = DataStreams.googleSignInClient(context).signInIntent
    // The result comes back to the fragment with code 123, which credentialFromGoogleResult
    // checks.
    fragment.startActivityForResult(signInIntent, 123)
}

fun showSettingsFragment(email: String, passedFragment: Fragment, settings: Boolean) {
    // Pushes SignUpFragment into the settings container when settings is true, otherwise into the
    // membership container.
    replaceFragmentPush(
        SignUpFragment.newInstance(email),
        passedFragment,
        if (settings) R.id.settingsContent else R.id.membershipContainer
    )
}

fun showMembershipFragment(
    email: String,
    passedFragment: Fragment,
    settings: Boolean
) {
    // Pushes PasswordSignInFragment for the address, using the same container choice as
    // showSettingsFragment.
    replaceFragmentPush(
        PasswordSignInFragment.newInstance(email),
        passedFragment,
        if (settings) R.id.settingsContent else R.id.membershipContainer
    )
}

/**
 * Translates a Play Billing [Purchase] to a [PlayPurchase]
 */
fun toPlayPurchase(
    purchase: Purchase,
    fallbackPackageName: String? = null,
    clock: Clock = Clock.systemUTC()
): PlayPurchase {
    // The identifier is the purchase token with . $ [ ] # / removed, characters Firebase Realtime
    // Database keys cannot contain, because it becomes a database key in PatchApplier; for example
    // "ab.c/d" becomes "abcd". A blank package name falls back to the given one, and created is
    // seconds as a Double, so 1500 ms gives 1.5.
    return PlayPurchase(
        removeChars(purchase.purchaseToken, ".\$[]#/"),
        orderId = purchase.orderId,
        packageName = purchase.packageName
            .takeIf(String::isNotBlank) ?: fallbackPackageName,
        purchaseTime = purchase.purchaseTime,
        purchaseToken = purchase.purchaseToken,
        sku = purchase.sku,
        autoRenewing = purchase.isAutoRenewing,
        created = clock.millis() / 1000.0
    )
}

/**
 * Maps the readable argument names onto the untyped constructor parameters; created is stored as
 * lastUpdatedUntyped.
 */
private fun PlayPurchase(
    identifier: String, orderId: String?, packageName: String?, purchaseTime: Long, purchaseToken: String?,
    sku: String?, autoRenewing: Boolean, created: Double
) = PlayPurchase(identifier, orderIdUntyped = orderId, packageNameUntyped = packageName,
    purchaseTimeUntyped = purchaseTime, purchaseTokenUntyped = purchaseToken, skuUntyped = sku,
    isAutoRenewingUntyped = autoRenewing, lastUpdatedUntyped = created)

fun setCachedProducts(products: List<MembershipOption>) {
    cachedProducts = products
}

/**
 * Equal purchases collapse in the set. An empty list makes persistPurchases throw, which the
 * flatMapMaybe turns into an error on the returned stream.
 */
fun mapPurchasesToSet(purchases: Observable<List<Purchase>>, packageName: String): Observable<Set<PlayPurchase>> {
    return purchases.map {
        it.map { purchase: Purchase ->
            toPlayPurchase(purchase, packageName)
        }.toSet()
    }.flatMapMaybe(PurchasePersister::persistPurchases)
}

/**
 * Factory used by the lazy delegate of callbackManager.
 */
private object FacebookManagerFactory : () -> CallbackManager {

    override fun invoke(): CallbackManager {
        return CallbackManager.Factory.create()
    }

}

private object FacebookLoginSource : ObservableOnSubscribe<LoginResult> {

    /**
     * Every subscription registers a new callback on the shared LoginManager.
     */
    override fun subscribe(emitter: ObservableEmitter<LoginResult>) {
        LoginManager.getInstance().registerCallback(callbackManager,
            FacebookLoginCallback(emitter)
        )
    }

}

private class FacebookLoginCallback(private val emitter: ObservableEmitter<LoginResult>) :
    FacebookCallback<LoginResult> {

    /**
     * Neither emits nor completes, so a cancelled login leaves subscribers waiting.
     */
    override fun onCancel() {}

    override fun onError(exception: FacebookException) {
        emitter.onError(exception)
    }

    override fun onSuccess(loginResult: LoginResult) {
        emitter.onNext(loginResult)
    }

}

private class FirebaseSignInSource(
    private val auth: FirebaseAuth,
    private val activity: Activity
) : ObservableOnSubscribe<AuthResult> {

    /**
     * Starts the provider sign-in per subscription; success emits the AuthResult and failure ends
     * the stream with the error. The complete and cancel listeners do nothing, so the stream never
     * completes on its own.
     */
    override fun subscribe(emitter: ObservableEmitter<AuthResult>) {
        val task: Task<AuthResult> = auth.startActivityForSignInWithProvider(activity, DataStreams.appleProvider)
        task.addOnSuccessListener(AuthResultListener(emitter))
        task.addOnCompleteListener(NoOpCompleteListener)
        task.addOnCanceledListener(NoOpCanceledListener)
        task.addOnFailureListener(AuthErrorListener(emitter))
    }

}

private object FacebookTokenMapper {

    fun exchangeFacebookToken(loginResult: LoginResult): Single<String> {
        val token: AccessToken = loginResult.accessToken
        val credential = FacebookAuthProvider.getCredential(token.token)
        return DataStreams.signInWithCredential(credential)
    }

}

private object CredentialMapper {

    /**
     * Throws if the result carries no credential; inside flatMapSingle that becomes a stream
     * error.
     */
    fun signInWithAuthResult(authResult: AuthResult): Single<String> =
        DataStreams.signInWithCredential(authResult.credential!!)

}

private class AuthResultListener(private val emitter: ObservableEmitter<AuthResult>) :
    OnSuccessListener<AuthResult> {

    override fun onSuccess(authResult: AuthResult) {
        emitter.onNext(authResult)
    }

}

private object NoOpCompleteListener : OnCompleteListener<AuthResult> {

    override fun onComplete(task: Task<AuthResult>) {}

}

private object NoOpCanceledListener : OnCanceledListener {

    override fun onCanceled() {}

}

private class AuthErrorListener(private val emitter: ObservableEmitter<AuthResult>) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        emitter.onError(exception)
    }

}

private object PurchasePersister {

    /**
     * Assigns the purchases to the signed-in user and writes them to the database.
     */
    fun persistPurchases(purchases: Set<PlayPurchase>): Maybe<Set<PlayPurchase>> {
        // Thrown synchronously, so the caller's flatMapMaybe turns it into an error rather than an
        // empty result.
        if (purchases.isEmpty()) throw Exception("no purchases")

        val auth = DataStreams.auth
        val firebaseDatabase = DataStreams.database

        // Nothing is written if the current-user Maybe is empty; otherwise the copies owned by
        // that user are written before they are emitted.
        return DataStreams
            .currentUserOnce(auth)
            .map(UserPurchaseMapper(purchases)::mapToUserPurchases)
            .doOnSuccess(PatchApplier(firebaseDatabase))
    }

}

private class UserPurchaseMapper(
    private val purchases: Set<PlayPurchase>
) {

    fun mapToUserPurchases(userId: String): Set<PlayPurchase> {
        // Results of copyToOwner that are not PlayPurchase are dropped.
        return purchases.mapNotNull {
            val user: Model = it.copyToOwner(userId)
            return@mapNotNull if (user is PlayPurchase) user else null
        }.toSet()
    }

}

private class PatchApplier(
    private val firebaseDatabase: FirebaseDatabase
) : Consumer<Set<PlayPurchase>> {

    override fun accept(values: Set<PlayPurchase>) {
        // The patch is computed against this empty set.
        val previous = emptySet<PlayPurchase>()

        // Modifications pair items whose ids appear in both sets but that are not equal, sorted by
        // id and zipped, then keep each property not marked @Exclude whose value differs, keyed by
        // propertyName.
        val patch = Patch(
            minusById(values, previous),
            minusById(previous, values),
            previous.intersectById(values)
                .minus(values)
                .sortedById()
                .zip(values.intersectById(previous).minus(previous).sortedById())
                .map { (source, target) ->
                    val changes = PlayPurchase::class.memberProperties
                        // properties marked with @Exclude are not written to the database
                        .filter { property ->
                            val exclude = property.javaField?.annotations?.firstOrNull { it is Exclude } as? Exclude
                                ?: property.getter.annotations.firstOrNull { it is Exclude } as? Exclude
                            exclude == null
                        }
                        .filter { it.get(source) != it.get(target) }
                        .map { propertyName(it) to it.get(target) }
                        .toMap()
                    Modification(source, target, changes)
                }
                .toSet()
        )
        // Additions map identifier to the whole object, removals map identifier to null, and
        // modifications map "identifier/property" to the new value, for example "abcd/sku" to a
        // new sku; toMap keeps the last entry for a repeated key.
        val map = listOf(
            patch.additions.map { it.identifier to it as Any? },
            patch.removals.map { it.identifier to null },
            patch.modifications.flatMap { modification ->
                modification.patch
                    .map { entry ->
                        "${modification.updated.identifier}/${entry.key}" to entry.value
                    }
            }
        )
            .flatten()
            .toMap()

        // An empty map means nothing changed, so no write is made; the target path comes from
        // patchCollection for this patch.
        if (map.isNotEmpty()) {
            Log.i("DATABASE", "applyPatch: $map")
            firebaseDatabase.getReference(patchCollection(patch))
                .updateChildren(map)
        }
    }

}

/** The sync calls of this file, under the names it makes them by. */
private object DataStreams {
    /**
     * These are getters, so each access calls the sync function again instead of keeping an
     * instance.
     */
    val auth: FirebaseAuth get() = com.galdazo.actions.sync.auth()
    val database: FirebaseDatabase get() = com.galdazo.actions.sync.database()
    val appleProvider get() = com.galdazo.actions.sync.appleProvider()
    fun signInWithEmail(email: String, password: String) = signIn(email, password)
    fun createUserWithEmail(email: String, password: String, name: String) = createUser(email, password, name)
    fun fetchSignInMethods(email: String) = com.galdazo.actions.sync.fetchSignInMethods(email)
    fun signInWithCredential(credential: AuthCredential) = com.galdazo.actions.sync.signInWithCredential(credential)
    fun googleSignInClient(context: Context) = com.galdazo.actions.sync.googleSignInClient(context)
    fun currentUserOnce(auth: FirebaseAuth) = com.galdazo.actions.sync.currentUserOnce(auth)
}
