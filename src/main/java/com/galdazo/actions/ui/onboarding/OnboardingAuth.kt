/*
 * Decides how an email address signs in, starts the Google or Facebook flows, turns Facebook
 * logins into Firebase sign-ins, copies store purchases to the signed-in user in the database, and
 * computes list diffs. Email sign-in looks up the providers registered for the address. It then
 * either starts a provider flow or hands the address and an OnboardingStep to the caller's route
 * callback. Purchase lists from billing are converted, re-owned by the current user and written as
 * one patch. The publish subjects are shared channels that deliver only to whoever is subscribed
 * at emission time.
 */
package com.galdazo.actions.ui.onboarding

import android.app.Activity
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import com.android.billingclient.api.Purchase
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.database.DatabaseReference
import com.galdazo.actions.billing.PurchaseQuery.purchaseSubscription
import com.galdazo.actions.auth.callbackManager
import com.galdazo.actions.auth.toPlayPurchase
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.Patch
import com.galdazo.actions.model.PlayPurchase
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.minusById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.sortedById
import com.galdazo.actions.sync.createUser
import com.galdazo.actions.sync.currentUserOnce
import com.galdazo.actions.sync.fetchSignInMethods
import com.galdazo.actions.sync.googleSignInClient
import com.galdazo.actions.sync.patchCollection
import com.galdazo.actions.ui.list.ListDiffCallback
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.ui.list.ListItemsDiff
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

object OnboardingAuth {
val defaultColors = ButtonColor("#2b3134", "#FFFFFF")

/**
 * PublishSubject keeps no history, so an OnboardingStep emitted before a subscriber attaches is
 * lost to that subscriber.
 */
val pagePublisher: PublishSubject<OnboardingStep> = PublishSubject.create()
val listDiffSubject: PublishSubject<ListItemsDiff> = PublishSubject.create()
val secondListDiffSubject: PublishSubject<ListItemsDiff> = PublishSubject.create()

/**
 * Each subscription registers a fresh callback on the LoginManager singleton through
 * callbackManager. A success becomes onNext and keeps the stream open, while a Facebook error
 * terminates it.
 */
private object FacebookLoginEmitter : ObservableOnSubscribe<LoginResult> {
    override fun subscribe(emitter: ObservableEmitter<LoginResult>) {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                emitter.onNext(loginResult!!)
            }

            // A cancel emits nothing, so subscribers see neither completion nor error.
            override fun onCancel() {
            }

            override fun onError(exception: FacebookException?) {
                emitter.onError(exception!!)
            }
        })
    }
}

/**
 * A blank email fails at once without a lookup. Otherwise the provider lookup must answer within
 * 15 seconds or the Completable errors. Results are handled on the main thread because the
 * branches launch UI flows or call route. A found list or an empty Maybe both end in plain
 * completion: success is mapped by CompleteOnEmpty, and an empty Maybe completes through
 * flatMapCompletable.
 */
private fun routeSignIn(email: String,
                        fragment: Fragment,
                        emailExists: (String) -> Maybe<List<String>>,
                        route: (String, OnboardingStep) -> Unit) : Completable {
    if (email.isEmpty()) {
        return Completable.error(IllegalArgumentException("Email can't be blank."))
    } else {
        return emailExists(email)
                .timeout(15, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { methods ->
                    when {
                        // The branch order sets priority: ["password", "google.com"] launches
                        // Google sign-in, not the password step, and a list with none of the three
                        // ids routes to SIGN_UP.
                        methods.contains("google.com") -> launchGoogleSignIn(email, fragment)
                        methods.contains("facebook.com") -> loginWithFacebook(email, fragment)
                        methods.contains("password") -> route(email, OnboardingStep.PASSWORD)
                        else -> route(email, OnboardingStep.SIGN_UP)
                    }
                }
                .doOnComplete {
                    route(email, OnboardingStep.SIGN_UP)
                }.flatMapCompletable(CompleteOnEmpty::emptyCompletable)
    }
}

fun signInWithEmail(email: String,
                    fragment: Fragment,
                    route: (String, OnboardingStep) -> Unit): Completable {
    return routeSignIn(email, fragment, ::firebaseSignInMethodsForEmail, route)
}

fun registerWithEmail(email: String,
                      password: String,
                      name: String): Completable {
    // Password is checked before name, so when both are blank only the password error is reported.
    // The email is not checked here.
    return when {
        password.isEmpty() -> Completable.error(IllegalArgumentException("Password can't be blank."))
        name.isEmpty() -> Completable.error(IllegalArgumentException("Name can't be blank."))
        else -> createUser(email, password, name)
    }
}

fun firebaseSignInMethodsForEmail(email: String): Maybe<List<String>> {
    return fetchSignInMethods(email)
}

/**
 * Every purchase list emitted by the billing subscription is converted and synced in turn.
 */
fun observePlayPurchases(skuType: String, activity: Activity): Observable<Set<PlayPurchase>> {
    return toPlayPurchases(purchaseSubscription(skuType, activity), activity.packageName)
}

fun signInWithCredential(credential: AuthCredential): Single<String> {
    return com.galdazo.actions.sync.signInWithCredential(credential)
}

fun signInWithEmailAndPassword(email: String, password: String): Single<String> {
    return com.galdazo.actions.sync.signIn(email, password)
}

/**
 * toSet collapses equal PlayPurchase values. The exception that syncPurchases throws on an empty
 * set happens inside flatMapMaybe's mapper, so one empty purchase list terminates the whole
 * Observable with an error.
 */
private fun toPlayPurchases(purchases:Observable<List<Purchase>>,
                            packageName: String):Observable<Set<PlayPurchase>> {
    return purchases.map {
        it.map { toPlayPurchase(it, packageName) }.toSet()
    }.flatMapMaybe(PurchaseSyncMapper::syncPurchases)
}

private object PurchaseSyncMapper {
    fun syncPurchases(purchases: Set<PlayPurchase>): Maybe<Set<PlayPurchase>> {
        if (purchases.isEmpty()) {
            throw Exception("no purchases")
        } else {
            val localPurchases = purchases
            val auth = com.galdazo.actions.sync.auth()
            val database = com.galdazo.actions.sync.database().reference
            // The purchases are re-owned by the current user's id and then written through
            // PatchApplier as a side effect. The same set is passed downstream.
            return currentUserOnce(auth)
                    .map(CopyPurchasesToUser(localPurchases)::copyPurchasesFor)
                    .doOnSuccess(PatchApplier(database))
        }
    }
}

/**
 * copyToOwner's result is kept only if it is a PlayPurchase. Other results are dropped by the safe
 * cast.
 */
private class CopyPurchasesToUser(private val purchases: Set<PlayPurchase>) {
    fun copyPurchasesFor(userId: String): Set<PlayPurchase> {
        return purchases.asSequence().mapNotNull { purchase ->
            purchase.copyToOwner(userId) as? PlayPurchase
        }.toSet()
    }
}

// Writes the purchases as a patch against an empty set, so every purchase becomes an addition.
private class PatchApplier(private val database: DatabaseReference) : Consumer<Set<PlayPurchase>> {
    override fun accept(referencePurchases: Set<PlayPurchase>) {
        val newPurchases = setOf<PlayPurchase>()
        // With newPurchases empty, removals and both intersections are empty, so modifications is
        // always empty here. For example, purchases A and B yield additions {A, B}. Modification
        // patches would hold only non-Exclude properties whose values differ, keyed by
        // propertyName.
        val patch = Patch(
                additions = referencePurchases.minusById(newPurchases),
                removals = newPurchases.minusById(referencePurchases),
                modifications = newPurchases.intersectById(referencePurchases)
                        .minus(referencePurchases)
                        .sortedById()
                        .zip(referencePurchases.intersectById(newPurchases)
                                .minus(newPurchases)
                                .sortedById()
                        ).map { pair ->
                            Modification(
                                    original = pair.component1(),
                                    updated = pair.component2(),
                                    patch = PlayPurchase::class.memberProperties
                                            .filter { it.javaField?.annotations?.any { it is com.google.firebase.database.Exclude } != true }
                                            .filter { it.getter.annotations.none { it is com.google.firebase.database.Exclude } }
                                            .filter { it.get(pair.component1())!=(it.get(pair.component2())) }
                                            .map { it.propertyName to it.get(pair.component2()) }
                                            .toMap()
                            )
                        }.toSet())

        // Keys are paths under the patch collection. An addition writes the whole object at its
        // identifier, a removal writes null at its identifier, and a modification writes one value
        // at "identifier/property". If two keys collide, the later entry replaces the earlier one
        // in toMap.
        val children: Map<String, Any?> = patch.run {
            listOf(
                    additions.map { it.identifier to it },
                    removals.map { it.identifier to null },
                    modifications.flatMap { modification ->
                        modification.patch.map {
                            "${modification.updated.identifier}/${it.key}" to it.value
                        }
                    }).flatMap { it.asIterable() }.toMap()
        }

        // An empty patch causes no database call. Otherwise every path is sent in a single
        // updateChildren call under the collection named by patchCollection.
        if (children.isNotEmpty()) {
            Log.i("DATABASE", "applyPatch: $children")
            database.child(patchCollection(patch)).updateChildren(children)
        }
    }
}


/**
 * The email argument is unused. The login result arrives through callbackManager at the callback
 * registered by FacebookLoginEmitter, so observeFacebookToken must already be subscribed.
 */
fun loginWithFacebook(email: String, fragment: Fragment) {
    LoginManager.getInstance().logInWithReadPermissions(fragment, listOf("email", "public_profile"))
}

/**
 * Each Facebook success is exchanged for a Firebase sign-in. A failed exchange errors this
 * Observable and stops later logins from being handled.
 */
fun observeFacebookToken(): Observable<String> =
        Observable.create(FacebookLoginEmitter)
                .flatMapSingle(FacebookCredentialMapper::toFirebaseToken)

private object FacebookCredentialMapper {
    fun toFirebaseToken(loginResult: LoginResult) =
            signInWithCredential(FacebookAuthProvider.getCredential(loginResult.accessToken.token))
}

/**
 * The fragment must be attached for context to be non-null. Its result comes back to the
 * fragment's activity-result handling with request code 123. The email argument is unused.
 */
fun launchGoogleSignIn(email: String, fragment: Fragment) {
    val client = googleSignInClient(fragment.context!!)
    val intent = client.signInIntent
    fragment.startActivityForResult(intent, 123)
}

/**
 * Consecutive lists are compared, and each diff is paired with the newer list. For example, [a, b,
 * c] gives two entries: (b, diff a→b) and (c, diff b→c). An empty input or a single list yields an
 * empty result.
 */
fun diffLists(lists: List<List<ListItem>>): List<ListItemsDiff> {
    val difflists = mutableListOf<ListItemsDiff>()
    val iterator = lists.iterator()
    if (!iterator.hasNext()) return emptyList()
    var last = iterator.next()
    while (iterator.hasNext()) {
        val current = iterator.next()
        val diff = DiffUtil.calculateDiff(ListDiffCallback(last, current))
        difflists.add(ListItemsDiff(current, diff))
        last = current
    }
    return difflists
}

private object CompleteOnEmpty {
    /**
     * The provider list is ignored, so any successful lookup maps to an immediately completing
     * Completable.
     */
    fun emptyCompletable(emailProviders: List<String>): Completable {
        return Completable.complete()
    }
}
}
