package com.galdazo.actions.sync

import android.content.Context
import android.util.Log
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.Due
import com.galdazo.actions.model.Membership
import com.galdazo.actions.model.Model
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.Notification
import com.galdazo.actions.model.Patch
import com.galdazo.actions.model.PlayPurchase
import com.galdazo.actions.model.Rem
import com.galdazo.actions.model.Rep
import com.galdazo.actions.model.User
import com.galdazo.actions.model.minusById
import com.galdazo.actions.model.repeat
import com.galdazo.actions.release.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.flowables.ConnectableFlowable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.Maybes
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.reactivestreams.Publisher
import org.threeten.bp.Clock
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime

/**
 * replay(1) with an immediate connect starts listening as soon as this file's top-level values
 * initialise. Late subscribers get the latest auth state at once.
 */
private val authConnectableFlowable: ConnectableFlowable<Optional<FirebaseUser>> =
    authOnceAndStream().replay(1).apply { connect() }

val userIdConnectableFlowable: ConnectableFlowable<Optional<String>> =
    authConnectableFlowable.map { Optional(it.value?.uid) }.replay(1).apply { connect() }

val actionsOnlyConnectableFlowable: ConnectableFlowable<Map<String, Action>> =
    connectableFlowable(query("actionsApp/actions"))

private val repsConnectableFlowable: ConnectableFlowable<Map<String, Rep>> =
    connectableFlowable(query("actionsApp/reps"))

private val remsConnectableFlowable: ConnectableFlowable<Map<String, Rem>> =
    connectableFlowable(query("actionsApp/rems"))

private val listsOnlyConnectableFlowable: ConnectableFlowable<Map<String, ActionsList>> =
    connectableFlowable(query("actionsApp/lists"))

val listsConnectableFlowable: ConnectableFlowable<List<ActionsList>> =
    listsOnlyConnectableFlowable
        .map { it.values.toList() }
        .replay(1).apply { connect() }

/**
 * combineLatest emits nothing until all four collections have emitted once. After that, any change
 * rebuilds every action.
 */
val actionsConnectableFlowable: ConnectableFlowable<List<Action>> =
    Flowables
        .combineLatest(
            actionsOnlyConnectableFlowable,
            listsOnlyConnectableFlowable,
            remsConnectableFlowable,
            repsConnectableFlowable
        ) { actions, lists, reminders, repeats -> combine(actions, lists, reminders, repeats) }
        .replay(1).apply { connect() }

val membershipConnectableFlowable: ConnectableFlowable<Membership> =
    membershipOnceAndStream().replay(1).apply { connect() }

/**
 * Missing or non-Long offsets count as 0 days.
 */
fun dateOffset(reminder: DataSnapshot?): Long =
    reminder?.child("dateOffset")?.value as? Long ?: 0L

/**
 * The ID token requested with the web client id is what a Firebase Google credential is built
 * from.
 */
fun googleSignInClient(context: Context): GoogleSignInClient {
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(context.getString(R.string.default_web_client_id))
        .requestEmail()
        .build()
    return GoogleSignIn.getClient(context, gso)
}

fun ZonedDateTime.toDue(): Due = Due(toLocalDate(), TimeZone.getTimeZone(this.zone.id))

/**
 * Each step starts only after the previous one completes. Google sign-out is skipped when no
 * context is given.
 */
fun signOut(context: Context?, auth: FirebaseAuth = auth()): Completable =
    d.b.a.a.e_2.d(auth)
        .andThen(if (context != null) signOutOfGoogle(context) else Completable.complete())
        .andThen(signOutOfFirebase())
        .andThen(signOutOfFacebook())

fun createUser(email: String, password: String, name: String, auth: FirebaseAuth = auth()): Completable =
    d.b.a.a.e_2.a(auth, email, password)
        .flatMapCompletable { user ->
            val request = UserProfileChangeRequest.Builder().setDisplayName(name).build()
            d.b.a.a.f_2.a(user, request)
        }

/**
 * first() takes the replayed latest list, or an empty list if the stream completes without
 * emitting.
 */
fun actionsOnce(): Flowable<Action> = actionsConnectableFlowable
    .first(emptyList())
    .flattenAsFlowable { it }

// Restarts the auth state stream three seconds after an error, emitting a signed-out state meanwhile.
private fun authOnceAndStream(auth: FirebaseAuth = auth()): Flowable<Optional<FirebaseUser>> =
    d.b.a.a.e_2.a(auth)
        .toFlowable(BackpressureStrategy.LATEST)
        .map { Optional(it.currentUser) }
        .onErrorResumeNext(Function<Throwable, Publisher<Optional<FirebaseUser>>> { error ->
            Log.w("AUTH", "Retrying: $error")
            Flowable.timer(3, TimeUnit.SECONDS)
                .switchMap { authOnceAndStream(auth) }
                .startWith(Optional<FirebaseUser>(null))
        })
        .doOnNext { Log.i("AUTH", "Before distinct: ${it.value?.uid}") }
        .distinctUntilChanged { previous, next -> previous.value?.uid == next.value?.uid }
        .doOnNext { Log.i("AUTH", "After distinct: ${it.value?.uid}") }

/**
 * switchMap drops the previous user's queries whenever auth changes. When signed out, the uid !!
 * throws inside the inner chain, and onErrorResumeNext turns that into an empty list without
 * ending the outer stream.
 */
fun notificationsStream(
    database: FirebaseDatabase = database(),
    authOnceAndStream: Flowable<Optional<FirebaseUser>> = authConnectableFlowable
): Flowable<List<Notification>> = authOnceAndStream.switchMap { user ->
    Flowable.just(user)
        .map { user.value!!.uid }
        .flatMap { userId ->
            Flowables.combineLatest(
                query("actionsApp/actions")(userId, database),
                query("actionsApp/rems")(userId, database)
            ) { actions, reminders ->
                reminders.children.mapNotNull { reminder ->
                    val action = actions.children.firstOrNull { it.key == reminder.child("action").value }
                    // Reminders whose action is missing, completed or marked for deletion produce
                    // no notification.
                    if (action == null || completed(action) || markedForDeletion(action)) {
                        null
                    } else {
                        notification(action, reminder)
                    }
                }
            }
        }
        .onErrorResumeNext(Function<Throwable, Publisher<List<Notification>>> { Flowable.just(emptyList()) })
}

/**
 * Signed-out states emit nothing, and the stream does not complete because of them.
 */
fun signedInUserStream(
    authOnceAndStream: Flowable<Optional<FirebaseUser>> = authConnectableFlowable
): Flowable<Optional<FirebaseUser>> = authOnceAndStream
    .switchMap { user ->
        if (user.value != null) {
            Flowable.just(user)
        } else {
            Flowable.empty()
        }
    }

/**
 * Signed-out states make the uid !! throw. retryWhen resubscribes every three seconds,
 * indefinitely, and each retry receives the latest replayed auth state.
 */
private fun membershipOnceAndStream(
    authOnceAndStream: Flowable<Optional<FirebaseUser>> = authConnectableFlowable,
    firestore: FirebaseFirestore = firestore()
): Flowable<Membership> = authOnceAndStream
    .switchMap { user ->
        Flowable.just(user)
            .flatMap {
                Log.i("MEMBERSHIP", "Auth changed updating membership query. (uid: ${it.value?.uid})")
                membershipQuery(
                    it.value?.uid!!,
                    it.value?.isEmailVerified,
                    it.value?.displayName,
                    it.value?.providerId,
                    firestore
                )
            }
            .doOnError { Log.w("MEMBERSHIP", "$it") }
            .subscribeOn(Schedulers.io())
    }
    .retryWhen { errors -> errors.delay(3, TimeUnit.SECONDS) }

/**
 * A missing list makes getValue return null, and the !! ends the stream with an error.
 */
fun listOnceAndStream(listId: String, database: FirebaseDatabase = database()): Flowable<ActionsList> {
    val reference = database.getReference("actionsApp/lists/$listId")
    return d.b.a.c.c_2.a(reference, BackpressureStrategy.LATEST)
        .map { snapshot -> snapshot.getValue(ActionsList::class.java)!! }
}

private fun membershipQuery(
    userId: String,
    emailVerified: Boolean?,
    displayName: String?,
    providerId: String?,
    firestore: FirebaseFirestore
): Flowable<Membership> {
    // Membership documents are keyed as "actions_" followed by the uid.
    val document = firestore.document("memberships/actions_$userId")
    return d.b.a.d.b_2.a(document, BackpressureStrategy.LATEST)
        .map { snapshot -> snapshot }
        .map {
            Membership(
                it.getString("identifier"),
                it.getString("owner"),
                it.getString("appName"),
                it.getString("type"),
                it.getString("foreverCode"),
                it.getString("title"),
                it.getString("subtitle"),
                it.getString("expired"),
                it.getString("expiry"),
                it.getString("source"),
                emailVerified,
                displayName,
                providerId
            )
        }
}

/**
 * Searches the latest combined snapshot. The Maybe is empty when no action has this identifier.
 */
fun actionOnce(identifier: String): Maybe<Action> = actionsConnectableFlowable
    .first(emptyList())
    .flatMapMaybe { actions ->
        val action = actions.firstOrNull { it.identifier == identifier }
        if (action != null) Maybe.just(action) else Maybe.empty()
    }

fun fetchSignInMethods(email: String, auth: FirebaseAuth = auth()): Maybe<List<String>> =
    d.b.a.a.e_2.a(auth, email)

/**
 * Writes happen only when the returned Maybe is subscribed and the action exists in the latest
 * snapshot. It emits the updated and repeated actions only when a repeat was created.
 */
fun completeAction(
    identifier: String,
    completed: Boolean = true,
    clock: Clock = Clock.systemUTC(),
    auth: FirebaseAuth = auth(),
    database: FirebaseDatabase = database()
): Maybe<Set<Action>> = actionOnce(identifier).flatMap { action ->
    val now = clock.instant().toEpochMilli()
    // Un-completing clears completedAt, and either way the action is no longer marked for
    // deletion.
    val updated = action.copy(
        completed = completed,
        completedAt = if (completed) now else null,
        modified = now,
        updated = now,
        markedForDeletion = false
    )
    // repeat may return null. Then only the updated action is written and the result is empty.
    val repeated = updated.repeat({ newIdentifier() })
    val previous = setOf(action)
    val current = listOf(updated, repeated).asSequence().filterNotNull().toSet()
    applyChanges(previous, current, database)
    if (repeated != null) {
        val repeats = repeated.repeats
        // The repeats and reminders are written only when currentUserOnce yields a user. Otherwise
        // the zip is empty and nothing is saved for them.
        val savedRepeats = currentUserOnce(auth)
            .map { repeats }
            .flatMap {
                applyChanges(setOf(), it, database)
                Maybe.just(it)
            }
        val reminders = repeated.reminders
        val savedReminders = currentUserOnce(auth)
            .map { reminders }
            .flatMap {
                applyChanges(setOf(), it, database)
                Maybe.just(it)
            }
        Maybes.zip(savedRepeats, savedReminders) { _, _ -> current }
    } else {
        Maybe.empty()
    }
}

// Writes the difference between the two sets as a single multi-path update.
private inline fun <T : Model> applyChanges(previous: Set<T>, current: Set<T>, database: FirebaseDatabase) {
    // Pairs each old item with the current item that has the same identifier but different
    // content. Unchanged items produce no modification.
    val modifications = {
        previous.mapNotNull { old ->
            current.firstOrNull { it.identifier == old.identifier && it != old }
                ?.let { Modification(old, it) }
        }.toSet()
    }()
    val patch = Patch(current.minusById(previous), previous.minusById(current), modifications)
    // Paths are relative to the collection. An addition writes the whole object under its
    // identifier, and a removal writes null, which deletes it. A modification writes only its
    // changed fields, so a title change on "a1" becomes "a1/title" to the new value.
    val updates = listOf(
        patch.additions.map { it.identifier to it },
        patch.removals.map { it.identifier to null },
        patch.modifications.flatMap { modification ->
            modification.patch.map { (key, value) -> "${modification.updated.identifier}/$key" to value }
        }
    ).flatten().toMap()
    // Skipping an empty map is required, because reference(patch) calls first() on the union of
    // items and would throw NoSuchElementException on an empty patch.
    if (updates.isNotEmpty()) {
        Log.i("DATABASE", "applyPatch: $updates")
        database.getReference(reference(patch)).updateChildren(updates)
    }
}

fun signInWithCredential(credential: AuthCredential, auth: FirebaseAuth = auth()): Single<String> =
    d.b.a.a.e_2.a(auth, credential)
        .map { it.uid }
        .doOnSuccess { Log.i("AUTH", "signInWithCredential: signed in $it") }
        .doOnError { Log.w("AUTH", "signInWithCredential: error signing in $it") }

fun signIn(email: String, password: String, auth: FirebaseAuth = auth()): Single<String> =
    d.b.a.a.e_2.b(auth, email, password)
        .map { it.uid }
        .doOnSuccess { Log.i("AUTH", "signIn: signed in $it") }
        .doOnError { Log.w("AUTH", "signIn: error signing in $it") }

/**
 * push() generates a unique key on the client without writing anything.
 */
fun newIdentifier(database: FirebaseDatabase = database()): String =
    database.getReference("/").push().key!!

/**
 * Maps each model type to its collection path. Any other type throws, so a new model needs an
 * entry here before applyChanges can write it.
 */
private fun reference(model: Model): String = when (model) {
    is Action -> "actionsApp/actions"
    is PlayPurchase -> "suite/playPurchases"
    is ActionsList -> "actionsApp/lists"
    is Rem -> "actionsApp/rems"
    is Rep -> "actionsApp/reps"
    is User -> "users"
    else -> throw NotImplementedError("A collection for ${model::class.simpleName} must be defined")
}

/**
 * All items of a patch go to one collection, chosen from whichever addition, removal or
 * modification comes first. Mixing model types in one patch sends every item to that first item's
 * collection.
 */
fun reference(patch: Patch<out Model>): String =
    reference((patch.additions union patch.removals union patch.modifications.map { it.updated }).first())

private fun combine(
    actions: Map<String, Action>,
    lists: Map<String, ActionsList>,
    reminders: Map<String, Rem>,
    repeats: Map<String, Rep>
): List<Action> {
    // Actions without reminders or repeats get empty sets. An unknown list id leaves actionsList
    // null.
    val remindersByAction = reminders.values.groupBy { it.action }
    val repeatsByAction = repeats.values.groupBy { it.action }
    return actions.map { (identifier, action) ->
        action.copy(
            actionsList = lists[action.list],
            reminders = remindersByAction[identifier]?.toSet() ?: emptySet(),
            repeats = repeatsByAction[identifier]?.toSet() ?: emptySet()
        )
    }
}

/**
 * With a dateOffset of 1 and the default time of 32400, the result is 09:00 on the day after the
 * due date.
 */
fun displayTime(action: DataSnapshot?, reminder: DataSnapshot?): LocalDateTime =
    due(action).date
        .plusDays(dateOffset(reminder))
        .atStartOfDay()
        .plusSeconds(time(reminder))

/**
 * Compares whole days only, so an action due earlier today is not overdue.
 */
fun isOverdue(action: DataSnapshot?, now: ZonedDateTime = ZonedDateTime.now()): Boolean {
    Log.i("NOTIFICATIONS", "${due(action).day} < ${now.toDue().day}")
    return due(action).day < now.toDue().day
}

fun isPast(notification: Notification): Boolean =
    notification.displayTime < ZonedDateTime.now().toLocalDateTime()

fun appleProvider(): OAuthProvider = OAuthProvider.newBuilder("apple.com")
    .addCustomParameter("locale", Locale.getDefault().language)
    .build()

/**
 * A missing day falls back to 0, and a missing timezone falls back to the device default.
 */
fun due(action: DataSnapshot?): Due {
    val day = action?.child("due")?.child("day")?.value as? Long ?: 0L
    val timezone = action?.child("due")?.child("timezone")?.value as? TimeZone ?: TimeZone.getDefault()
    return Due(day, timezone)
}

/**
 * Returns null when either snapshot or its key is missing.
 */
fun notification(action: DataSnapshot?, reminder: DataSnapshot?): Notification? {
    val reminderId = reminder?.key
    val actionId = action?.key
    val displayAt = displayTime(action, reminder)
    val actionTitle = title(action)
    if (reminderId != null && actionId != null) {
        Log.i(
            "NOTIFICATIONS",
            "Action: $actionId Reminder: $reminderId Title: $actionTitle Display Time: $displayAt"
        )
        return Notification(reminderId, actionTitle, displayAt, actionId)
    }
    return null
}

private fun signOutOfGoogle(context: Context): Completable = Completable.fromAction {
    googleSignInClient(context).signOut()
}

/**
 * Returns a function so the same collection path can be queried per user. Only records whose owner
 * equals userId are delivered.
 */
fun query(reference: String): (String, FirebaseDatabase) -> Flowable<DataSnapshot> = { userId, database ->
    val ownedQuery = database.getReference(reference)
        .orderByChild("owner")
        .equalTo(userId)
    d.b.a.c.c_2.a(ownedQuery, BackpressureStrategy.LATEST)
}

/**
 * Firebase requires this call before any other use of the database instance.
 */
fun enablePersistence(database: FirebaseDatabase = database()) {
    database.setPersistenceEnabled(true)
}

fun database(): FirebaseDatabase = FirebaseDatabase.getInstance()

private fun userStream(userId: String, database: FirebaseDatabase): Flowable<User> {
    val reference = database.getReference("users/$userId")
    return d.b.a.c.c_2.a(reference, BackpressureStrategy.LATEST)
        .map { it.getValue(User::class.java)!! }
}

fun currentUserOnce(auth: FirebaseAuth): Maybe<String> =
    d.b.a.a.e_2.b(auth)
        .map { it.uid }

/**
 * A missing or false value counts as not completed.
 */
fun completed(action: DataSnapshot?): Boolean {
    val value = action?.child("completed")?.value
    return value != 0 && value != null && value != false
}

fun auth(): FirebaseAuth = FirebaseAuth.getInstance()

/**
 * forceRefresh is true, so each call fetches a fresh token rather than a cached one.
 */
fun idToken(auth: FirebaseAuth): Single<String> =
    d.b.a.a.e_2.b(auth)
        .flatMapSingle { it.rxGetIdToken(true) }

fun markedForDeletion(action: DataSnapshot?): Boolean {
    val value = action?.child("markedForDeletion")?.value
    return value != 0 && value != null && value != false
}

// Seconds after midnight; defaults to 9:00.
fun time(reminder: DataSnapshot?): Long =
    reminder?.child("time")?.value as? Long ?: 32400L

fun firestore(): FirebaseFirestore = FirebaseFirestore.getInstance()

/**
 * Returns the current uid without a network call when already signed in. Otherwise the anonymous
 * sign-in is retried every three seconds on error.
 */
fun signInAnonymously(auth: FirebaseAuth = auth()): Single<String> {
    val uid = auth.currentUser?.uid
    if (uid != null) {
        Log.i("AUTH", "signInAnonymously: user already signed in $uid")
        return Single.just(uid)
    }
    Log.i("AUTH", "signInAnonymously: signing in anonymously $uid")
    return d.b.a.a.e_2.c(auth)
        .map { it.uid }
        .doOnSuccess { Log.i("AUTH", "signInAnonymously: signed in $it") }
        .retryWhen { errors -> errors.delay(3, TimeUnit.SECONDS) }
}

fun title(action: DataSnapshot?): String =
    action?.child("title")?.value as? String ?: ""

private fun signOutOfFirebase(): Completable = Completable.fromAction {
    auth().signOut()
}

private fun signOutOfFacebook(): Completable = Completable.fromAction { LoginManager.getInstance().logOut() }

/**
 * A signed-out state makes the !! throw and ends this stream.
 */
fun currentUserStream(): Flowable<User> = userIdConnectableFlowable.switchMap {
    userStream(it.value!!, database())
        .subscribeOn(Schedulers.io())
}
