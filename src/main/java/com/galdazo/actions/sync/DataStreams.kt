/*
 * Builds reactive streams over Firebase Auth, the Realtime Database and Firestore, and writes
 * changes back to them. Auth state becomes a hot stream that replays the latest user. Its uid
 * stream drives one query per collection, filtered on the owner child, and each query is replayed
 * with its latest map. actionsConnectableFlowable joins those maps into Action copies that carry
 * their list and their Rem and Rep sets. Writes go the other way: ApplyPatch and completeAction
 * turn old and new sets into a Patch and send it as one updateChildren call under the path chosen
 * by patchCollection. The top-level vals call connect() when they are initialized, and Kotlin
 * initializes them in declaration order, so the auth stream must stay declared before the streams
 * built on it.
 */
package com.galdazo.actions.sync

import android.content.Context
import android.util.Log
import com.facebook.login.LoginManager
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
import com.galdazo.actions.model.diff
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.minusById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.repeat
import com.galdazo.actions.model.sortedById
import com.galdazo.actions.release.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Exclude
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.androidhuman.rxfirebase2.auth.RxFirebaseAuth
import com.androidhuman.rxfirebase2.auth.RxFirebaseUser
import com.androidhuman.rxfirebase2.database.RxFirebaseDatabase
import com.androidhuman.rxfirebase2.firestore.RxFirebaseFirestore
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.flowables.ConnectableFlowable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.Maybes
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField
import org.reactivestreams.Publisher
import org.threeten.bp.Clock
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime

/**
 * Gives Java callers named Consumer and Function objects, plus forwarders to the top-level
 * declarations of the same names.
 */
internal object DataStreams {
    /**
     * Logs the uid it receives under the AUTH tag; the other logger objects follow the same shape,
     * and the error loggers log at warning level.
     */
    object AnonymousSignInLogger : Consumer<String> {
        override fun accept(t: String) {
            Log.i("AUTH", "signInAnonymously: signed in $t")
        }
    }

    object EmailSignInLogger : Consumer<String> {
        override fun accept(t: String) {
            Log.i("AUTH", "signInWithEmailAndPassword: signed in $t")
        }
    }

    object EmailSignInErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            Log.w("AUTH", "signInWithEmailAndPassword: error signing in $t")
        }
    }

    object CredentialSignInLogger : Consumer<String> {
        override fun accept(t: String) {
            Log.i("AUTH", "signinWithCredential: signed in $t")
        }
    }

    object CredentialSignInErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            Log.w("AUTH", "signinWithCredential: error signing in $t")
        }
    }

    /**
     * Keeps the previous set, so each stream needs its own instance, and the first call writes
     * every entry as an addition. Example: old {a(x=1)} and t {a(x=2), b} give the updates {b: b,
     * "a/x": 2}.
     */
    class ApplyPatch(
            val ref: DatabaseReference
    ) : Consumer<Set<Rep>> {
        // The set of the previous call, empty before the first.
        private var old = emptySet<Rep>()

        override fun accept(t: Set<Rep>) {
            // Pairs the entries present on both sides and records every
            // non-excluded property whose value differs
            val modifications = run {
                // Subtracting t removes the entries that are equal on both sides, so only same-id
                // entries whose contents differ are left; the next line gives the matching entries
                // from t.
                val changedOld = old.intersectById(t) - t
                val changedNew = t.intersectById(old) - old
                // Both lists hold the same identifiers, so after sorting by id, zip pairs each old
                // entry with its new version.
                changedOld.sortedById().zip(changedNew.sortedById()).map { (before, after) ->
                    val changed = Rep::class.memberProperties
                            .filter { property ->
                                val exclude = property.javaField?.annotations
                                        ?.firstOrNull { it is Exclude } as? Exclude
                                        ?: property.getter.annotations
                                                .firstOrNull { it is Exclude } as? Exclude
                                // A property is compared only when neither its backing field nor
                                // its getter carries the Exclude annotation. The field is checked
                                // first, and the getter only when the field has none.
                                exclude == null
                            }
                            .filter { it.get(before) != it.get(after) }
                    // Keys are taken from propertyName() and values from the new entry, so only
                    // the changed fields are written.
                    val changes = changed
                            .map { Pair(it.propertyName(), it.get(after)) }
                            .toMap()
                    Modification(before, after, changes)
                }.toSet()
            }
            // Additions are ids found only in t, and removals are ids found only in old.
            val patch = Patch(t.minusById(old), old.minusById(t), modifications)
            val additions = patch.additions
                    .map { Pair(it.identifier, it) }
            // A null value in updateChildren deletes that node.
            val removals = patch.removals
                    .map { Pair(it.identifier, null) }
            val modificationUpdates = patch.modifications
                    .flatMap { modification ->
                        val modPatch = modification.patch
                        // Each change gets a path of the form identifier/property, so sibling
                        // fields of a modified entry are left untouched.
                        modPatch.entries.map { entry ->
                            Pair("${modification.updated.identifier}/${entry.key}", entry.value)
                        }
                    }
            // If two lists produce the same key, toMap keeps the later one.
            val updates = listOf(additions, removals, modificationUpdates)
                    .flatten()
                    .toMap()
            // When nothing changed, no write is made and patchCollection is never reached.
            if (updates.isNotEmpty()) {
                Log.i("DATABASE", "applyPatch: $updates")
                // The collection path is resolved relative to ref, not to the database root.
                ref.child(patchCollection(patch)).updateChildren(updates)
            }
            // old advances even when nothing was written, and it does so before the write
            // finishes.
            old = t
        }
    }

    object UidExtractor : Function<FirebaseUser, String> {
        override fun apply(t: FirebaseUser): String {
            return t.uid
        }
    }

    object CredentialUidExtractor : Function<FirebaseUser, String> {
        override fun apply(t: FirebaseUser): String {
            return t.uid
        }
    }

    /**
     * Reads the top-level auth property, which looks up the FirebaseAuth instance again on each
     * call.
     */
    object SignOutAction : io.reactivex.functions.Action {
        override fun run() {
            auth.signOut()
        }
    }

    object OptionalUidMapper : Function<Optional<FirebaseUser>, String?> {
        override fun apply(t: Optional<FirebaseUser>): String? {
            return t.value?.uid
        }
    }

    object OptionalUidWrapper : Function<Optional<FirebaseUser>, Optional<String>> {
        override fun apply(t: Optional<FirebaseUser>): Optional<String> {
            return Optional(t.value?.uid)
        }
    }

    /**
     * Captures currentUser at the moment the mapper runs; Optional carries null when no one is
     * signed in.
     */
    object UserStateMapper : Function<FirebaseAuth, Optional<FirebaseUser>> {
        override fun apply(t: FirebaseAuth): Optional<FirebaseUser> {
            return Optional(t.currentUser)
        }
    }

    object LogChangedLogger : Consumer<Optional<FirebaseUser>> {
        override fun accept(t: Optional<FirebaseUser>) {
            Log.i("AUTH", "Changed: ${t.value?.uid}")
        }
    }

    object DistinctLogger : Consumer<Optional<FirebaseUser>> {
        override fun accept(t: Optional<FirebaseUser>) {
            Log.i("AUTH", "Distinct: ${t.value?.uid}")
        }
    }

    object IdentityListMapper : Function<List<Action>, List<Action>> {
        override fun apply(t: List<Action>): List<Action> {
            return t
        }
    }

    /**
     * Copies every model to owner t and keeps only the results that are Rem; other models are
     * dropped.
     */
    class OwnedRemsSetMapper(
            private val set: Set<Model>
    ) : Function<String, Set<Rem>> {
        override fun apply(t: String): Set<Rem> {
            return set
                    .asSequence()
                    .mapNotNull { it.copyToOwner(t) as? Rem }
                    .toSet()
        }
    }

    /**
     * Same as OwnedRemsSetMapper, but keeps the Rep results.
     */
    class OwnedRepsSetMapper(
            private val set: Set<Model>
    ) : Function<String, Set<Rep>> {
        override fun apply(t: String): Set<Rep> {
            return set
                    .asSequence()
                    .mapNotNull { it.copyToOwner(t) as? Rep }
                    .toSet()
        }
    }

    object FacebookLogOutAction : io.reactivex.functions.Action {
        override fun run() {
            LoginManager.getInstance().logOut()
        }
    }

    /**
     * For retryWhen: each error is passed on three seconds later, which resubscribes the source,
     * with no limit on attempts.
     */
    object RetryAfterThreeSeconds : Function<Flowable<Throwable>, Publisher<*>> {
        override fun apply(t: Flowable<Throwable>): Flowable<Throwable> {
            return t.delay(3L, TimeUnit.SECONDS)
        }
    }

    object RepsMapper : Function<DataSnapshot, Map<String, Rep>> {
        override fun apply(t: DataSnapshot): Map<String, Rep> {
            // Children that do not convert to Rep are skipped. The identifier is replaced with
            // snapshot.key, which throws if null. A repeated identifier keeps the last child.
            return t.children.mapNotNull { snapshot ->
                snapshot
                        .getValue(Rep::class.java)
                        ?.copyToIdentifier(snapshot.key!!)
                        ?.let { it as? Rep }
                        ?.let { Pair(it.identifier, it) }
            }.toMap()
        }
    }

    /**
     * Applies the same conversion rules as RepsMapper to ActionsList children.
     */
    object ActionsListMapper : Function<DataSnapshot, Map<String, ActionsList>> {
        override fun apply(t: DataSnapshot): Map<String, ActionsList> {
            return t.children.mapNotNull { snapshot ->
                snapshot
                        .getValue(ActionsList::class.java)
                        ?.copyToIdentifier(snapshot.key!!)
                        ?.let { it as? ActionsList }
                        ?.let { Pair(it.identifier, it) }
            }.toMap()
        }
    }

    object ActionsMapper : Function<DataSnapshot, Map<String, Action>> {
        override fun apply(t: DataSnapshot): Map<String, Action> {
            return t.children.mapNotNull { snapshot ->
                snapshot
                        .getValue(Action::class.java)
                        ?.copyToIdentifier(snapshot.key!!)
                        ?.let { it as? Action }
                        ?.let { Pair(it.identifier, it) }
            }.toMap()
        }
    }

    object RemsMapper : Function<DataSnapshot, Map<String, Rem>> {
        override fun apply(t: DataSnapshot): Map<String, Rem> {
            return t.children.mapNotNull { snapshot ->
                snapshot
                        .getValue(Rem::class.java)
                        ?.copyToIdentifier(snapshot.key!!)
                        ?.let { it as? Rem }
                        ?.let { Pair(it.identifier, it) }
            }.toMap()
        }
    }


    /**
     * Java sees this getter as getDatabaseReference(); each read returns the root reference of the
     * default database.
     */
    @get:JvmName("getDatabaseReference")
    val database get() = com.galdazo.actions.sync.database
    val userIdConnectableFlowable get() = com.galdazo.actions.sync.userIdConnectableFlowable
    fun authOnceAndStream() = com.galdazo.actions.sync.authOnceAndStream()
    fun userStream(userId: String, database: FirebaseDatabase) = com.galdazo.actions.sync.userStream(userId, database)
    fun currentUserId() = com.galdazo.actions.sync.currentUserId()
}

/**
 * replay(1) with an immediate connect() subscribes to auth exactly once, and any later subscriber
 * receives the latest state at once.
 */
private val authConnectableFlowable: ConnectableFlowable<Optional<FirebaseUser>> =
    authOnceAndStream().replay(1).apply { connect() }

/**
 * Holds a null uid while signed out; the collection streams below all switch on this stream.
 */
val userIdConnectableFlowable: ConnectableFlowable<Optional<String>> =
    authConnectableFlowable.map { Optional(it.value?.uid) }.replay(1).apply { connect() }

/**
 * Lists only the children whose owner equals the current uid, and restarts the listener whenever
 * the uid changes.
 */
val actionsOnlyConnectableFlowable: ConnectableFlowable<Map<String, Action>> =
    connectableFlowable(query("actionsApp/actions"))

private val repsConnectableFlowable: ConnectableFlowable<Map<String, Rep>> =
    connectableFlowable(query("actionsApp/reps"))

private val remsConnectableFlowable: ConnectableFlowable<Map<String, Rem>> =
    connectableFlowable(query("actionsApp/rems"))

private val listsOnlyConnectableFlowable: ConnectableFlowable<Map<String, ActionsList>> =
    connectableFlowable(query("actionsApp/lists"))

/**
 * The list follows the iteration order of the map.
 */
val listsConnectableFlowable: ConnectableFlowable<List<ActionsList>> =
    listsOnlyConnectableFlowable
        .map { it.values.toList() }
        .replay(1).apply { connect() }

/**
 * combineLatest emits only once all four streams have emitted, and then rebuilds the whole list
 * whenever any of them changes.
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

/**
 * Hot and replayed like the auth stream, so the Firestore listener starts when this file is
 * initialized.
 */
val membershipConnectableFlowable: ConnectableFlowable<Membership> =
    membershipOnceAndStream().replay(1).apply { connect() }

/**
 * Any value that is not a Long, including a missing child, counts as an offset of 0 days.
 */
fun dateOffset(reminder: DataSnapshot?): Long =
    reminder?.child("dateOffset")?.value as? Long ?: 0L

/**
 * Requests an ID token for the configured web client id together with the email, so that the
 * account can be exchanged for a Firebase credential.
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
 * The steps run one after another: RxFirebaseAuth sign-out, then Google only when a context is
 * given, then Firebase again, then Facebook; a failure stops the steps after it.
 */
fun signOut(context: Context?, auth: FirebaseAuth = auth()): Completable =
    RxFirebaseAuth.signOut(auth)
        .andThen(if (context != null) signOutOfGoogle(context) else Completable.complete())
        .andThen(signOutOfFirebase())
        .andThen(signOutOfFacebook())

/**
 * Completes only after the display name has been saved on the newly created user.
 */
fun createUser(email: String, password: String, name: String, auth: FirebaseAuth = auth()): Completable =
    RxFirebaseAuth.createUserWithEmailAndPassword(auth, email, password)
        .flatMapCompletable { user ->
            val request = UserProfileChangeRequest.Builder().setDisplayName(name).build()
            RxFirebaseUser.updateProfile(user, request)
        }

/**
 * Takes the replayed list, waiting for the first one if none exists yet, and emits its actions one
 * by one; if the stream completes without a list, the result is empty.
 */
fun actionsOnce(): Flowable<Action> = actionsConnectableFlowable
    .first(emptyList())
    .flattenAsFlowable { it }

// Restarts the auth state stream three seconds after an error, emitting a signed-out state meanwhile.
private fun authOnceAndStream(auth: FirebaseAuth = auth()): Flowable<Optional<FirebaseUser>> =
    RxFirebaseAuth.authStateChanges(auth)
        .toFlowable(BackpressureStrategy.LATEST)
        .map { Optional(it.currentUser) }
        .onErrorResumeNext(Function<Throwable, Publisher<Optional<FirebaseUser>>> { error ->
            Log.w("AUTH", "Retrying: $error")
            // The retry stream first emits a signed-out state, then resubscribes after three
            // seconds. The recursive call has its own handler, so errors keep being retried.
            // Because the next step compares only uids, profile changes that keep the same uid are
            // dropped.
            Flowable.timer(3, TimeUnit.SECONDS)
                .switchMap { authOnceAndStream(auth) }
                .startWith(Optional<FirebaseUser>(null))
        })
        .doOnNext { Log.i("AUTH", "Before distinct: ${it.value?.uid}") }
        .distinctUntilChanged { previous, next -> previous.value?.uid == next.value?.uid }
        .doOnNext { Log.i("AUTH", "After distinct: ${it.value?.uid}") }

/**
 * switchMap drops the previous user's queries on each auth change. When signed out, the !! throws
 * and the fallback emits an empty list. Each reminder is matched to the action whose key equals
 * its action child, and everything is recomputed on any change.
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
                    // Reminders are skipped when their action is missing, completed or marked for
                    // deletion.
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
 * notificationsStream with the overdue and past filters of NotificationsCombiner.
 */
fun notifications(database: FirebaseDatabase = database()): Flowable<List<Notification>> = authConnectableFlowable.switchMap { user ->
    Flowable.just(user)
        .map { user.value!!.uid }
        .flatMap { userId ->
            Flowable.combineLatest(query("actionsApp/actions")(userId, database), query("actionsApp/rems")(userId, database), NotificationsCombiner)
        }
        .onErrorResumeNext(NotificationsErrorFallback)
}

/**
 * Signed-out states produce nothing, so subscribers see only signed-in users.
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
 * For each auth state, opens a Firestore listener on the io scheduler. Errors, including the throw
 * for a null user, are logged, and after three seconds the whole chain resubscribes. Because the
 * auth stream replays, the current state is picked up again on resubscription.
 */
private fun membershipOnceAndStream(
    authOnceAndStream: Flowable<Optional<FirebaseUser>> = authConnectableFlowable,
    firestore: FirebaseFirestore = firestore()
): Flowable<Membership> = authOnceAndStream
    .switchMap { user ->
        Flowable.just(user)
            .flatMap {
                Log.i("MEMBERSHIP", "Auth changed updating membership query. (uid: ${it.value?.uid})")
                // The !! makes a signed-out state raise an error instead of running a query.
                membershipQuery(
                    it.value?.uid!!,
                    it.value?.isAnonymous,
                    it.value?.email,
                    it.value?.providerId,
                    firestore
                )
            }
            .doOnError { Log.w("MEMBERSHIP", "$it") }
            .subscribeOn(Schedulers.io())
    }
    .retryWhen { errors -> errors.delay(3, TimeUnit.SECONDS) }

/**
 * LATEST backpressure means a slow consumer sees only the newest snapshot of that list node.
 */
fun listOnceAndStream(listId: String, database: FirebaseDatabase = database()): Flowable<ActionsList> {
    val reference = database.getReference("actionsApp/lists/$listId")
    return RxFirebaseDatabase.dataChanges(reference, BackpressureStrategy.LATEST)
        .map { snapshot -> ActionsListMapper.apply(snapshot)!! }
}

private fun membershipQuery(
    userId: String,
    emailVerified: Boolean?,
    displayName: String?,
    providerId: String?,
    firestore: FirebaseFirestore
): Flowable<Membership> {
    // There is one document per user; the uid is part of the document id.
    val document = firestore.document("memberships/actions_$userId")
    return RxFirebaseFirestore.dataChanges(document, BackpressureStrategy.LATEST).map { it.value() }
        .map { snapshot -> snapshot }
        .map {
            // getString and get return null for missing fields, so a sparse document still
            // produces a Membership.
            Membership(
                it.getString("identifier"),
                it.getString("owner"),
                it.getString("appName"),
                it.getString("type"),
                it.get("foreverCode"),
                it.getString("title"),
                it.getString("subtitle"),
                it.get("expired"),
                it.get("expiry"),
                it.getString("source"),
                emailVerified,
                displayName,
                providerId
            )
        }
}

/**
 * Searches the latest replayed list by identifier, and completes empty when the action is not
 * found.
 */
fun actionOnce(identifier: String): Maybe<Action> = actionsConnectableFlowable
    .first(emptyList())
    .flatMapMaybe { actions ->
        val action = actions.firstOrNull { it.identifier == identifier }
        if (action != null) Maybe.just(action) else Maybe.empty()
    }

fun fetchSignInMethods(email: String, auth: FirebaseAuth = auth()): Maybe<List<String>> =
    RxFirebaseAuth.fetchSignInMethodsForEmail(auth, email)

/**
 * Nothing is written until the returned Maybe is subscribed, because the work runs inside
 * actionOnce's flatMap.
 */
fun completeAction(
    identifier: String,
    completed: Boolean = true,
    clock: Clock = Clock.systemUTC(),
    auth: FirebaseAuth = auth(),
    database: FirebaseDatabase = database()
): Maybe<Set<Action>> = actionOnce(identifier).flatMap { action ->
    val now = clock.instant().toEpochMilli()
    // completedAt is in seconds and the other stamps are in milliseconds; at 12_500 ms,
    // completedAt is 12.5 and modified and updated are 12500.
    val updated = action.copy(
        completed = completed,
        completedAt = if (completed) now / 1000.0 else null,
        modified = now,
        updated = now,
        markedForDeletion = false
    )
    // May return null; the next steps treat null as an action that does not repeat.
    val repeated = updated.repeat({ newIdentifier() })
    val previous = setOf(action)
    val current = listOf(updated, repeated).asSequence().filterNotNull().toSet()
    // The updated action has an existing id, so it becomes a modification; the repeated copy has a
    // new id, so it becomes an addition. Both are Action, so they go in one update.
    applyChanges(previous, current, database)
    // When there is a repeated copy, its Rep and Rem sets are written as additions once the
    // current user is known. Without a repeat, the Maybe is empty even though the action was
    // saved.
    if (repeated != null) {
        val repeats = repeated.repeats
        val savedRepeats = currentUserOnce(auth)
            .map { repeats }
            .flatMap {
                // The reified type is Rep, but patchCollection picks the path from the elements
                // themselves, so an empty set is simply skipped.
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
        // Emits the written actions after both saves; if either Maybe is empty, for example with
        // no signed-in user, the result is empty.
        Maybes.zip(savedRepeats, savedReminders) { _, _ -> current }
    } else {
        Maybe.empty()
    }
}

// Writes the difference between the two sets as a single multi-path update.
private inline fun <reified T : Model> applyChanges(previous: Set<T>, current: Set<T>, database: FirebaseDatabase) {
    // For each previous item, looks for a current item with the same id that is no longer equal,
    // and records diff's field changes for it.
    val modifications = {
        previous.mapNotNull { old ->
            current.firstOrNull { it.identifier == old.identifier && it != old }
                ?.let { Modification(old, it, diff(old, it)) }
        }.toSet()
    }()
    // Additions are ids present only in current, and removals are ids present only in previous.
    val patch = Patch(current.minusById(previous), previous.minusById(current), modifications)
    val updates = listOf(
        patch.additions.map { it.identifier to it },
        patch.removals.map { it.identifier to null },
        patch.modifications.flatMap { modification ->
            modification.patch.map { (key, value) -> "${modification.updated.identifier}/$key" to value }
        }
    ).flatten().toMap()
    // Skipping an empty map is required, because patchCollection(patch) calls first() on the union of
    // items and would throw NoSuchElementException on an empty patch.
    if (updates.isNotEmpty()) {
        Log.i("DATABASE", "applyPatch: $updates")
        // The path is taken from the database root, unlike ApplyPatch, which resolves it under its
        // own reference.
        database.getReference(patchCollection(patch)).updateChildren(updates)
    }
}

/**
 * Resolves to the signed-in uid, and logs both success and failure.
 */
fun signInWithCredential(credential: AuthCredential, auth: FirebaseAuth = auth()): Single<String> =
    RxFirebaseAuth.signInWithCredential(auth, credential)
        .map { it.uid }
        .doOnSuccess { Log.i("AUTH", "signInWithCredential: signed in $it") }
        .doOnError { Log.w("AUTH", "signInWithCredential: error signing in $it") }

/**
 * Same as signInWithCredential, for email and password.
 */
fun signIn(email: String, password: String, auth: FirebaseAuth = auth()): Single<String> =
    RxFirebaseAuth.signInWithEmailAndPassword(auth, email, password)
        .map { it.uid }
        .doOnSuccess { Log.i("AUTH", "signIn: signed in $it") }
        .doOnError { Log.w("AUTH", "signIn: error signing in $it") }

/**
 * push() creates a unique, time-ordered key on the client without writing anything.
 */
fun newIdentifier(database: FirebaseDatabase = database()): String =
    database.getReference("/").push().key!!

/**
 * Maps a model type to its collection path using the first branch that matches; any other type
 * throws.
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
 * The path comes from the first item of the additions, removals and updated items combined, so all
 * items in a patch must belong to one collection; an empty patch throws.
 */
fun patchCollection(patch: Patch<out Model>): String =
    reference((patch.additions union patch.removals union patch.modifications.map { it.updated }).first())

/**
 * Example: actions {a1} and reps {r1(action=a1), r2(action=a9)} give a1 the set {r1}, and r2 is
 * dropped. An action with no match gets empty sets, and a null list when its list id is not found.
 */
private fun combine(
    actions: Map<String, Action>,
    lists: Map<String, ActionsList>,
    reminders: Map<String, Rem>,
    repeats: Map<String, Rep>
): List<Action> {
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
 * Example: a due date D, dateOffset 1 and time 32400 give D+1 at 09:00.
 */
fun displayTime(action: DataSnapshot?, reminder: DataSnapshot?): LocalDateTime =
    due(action).date
        .plusDays(dateOffset(reminder))
        .atStartOfDay()
        .plusSeconds(time(reminder))

/**
 * Compares the due day with today's day, using Due values, and logs both sides on every call.
 */
fun isOverdue(action: DataSnapshot?, now: ZonedDateTime = ZonedDateTime.now()): Boolean {
    Log.i("NOTIFICATIONS", "${due(action).day} < ${now.toDue().day}")
    return due(action).day < now.toDue().day
}

/**
 * now is taken in the device's default zone.
 */
fun isDisplayTimePast(notification: Notification): Boolean =
    notification.displayTime < ZonedDateTime.now().toLocalDateTime()

/**
 * Passes the device language as the locale parameter for Apple sign-in.
 */
fun appleProvider(): OAuthProvider = OAuthProvider.newBuilder("apple.com")
    .addCustomParameter("locale", Locale.getDefault().language)
    .build()

/**
 * A missing day becomes 0, and a missing timezone becomes the device default; TimeZone.getTimeZone
 * returns GMT for an unknown id.
 */
fun due(action: DataSnapshot?): Due {
    val day = action?.child("due")?.child("day")?.value as? Long ?: 0L
    val timezone = (action?.child("due")?.child("timezone")?.value as? String)?.let(TimeZone::getTimeZone) ?: TimeZone.getDefault()
    return Due(day, timezone)
}

/**
 * The display time and title are computed first, but a Notification is returned only when both
 * snapshot keys exist.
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

// The completion fields under the names completeAction writes them with; completedAt is in seconds.
private fun Action.copy(completed: Boolean, completedAt: Double?, modified: Long, updated: Long, markedForDeletion: Boolean) = copy(completedUntyped = completed,
    completionDateUntyped = completedAt, lastUpdatedAtUntyped = modified, lastUpdatedCompletionAtUntyped = updated, markedForDeletionUntyped = markedForDeletion)

/**
 * The client is created only on subscription, and the Completable finishes as soon as signOut() is
 * called, without waiting for it to complete.
 */
private fun signOutOfGoogle(context: Context): Completable = Completable.fromAction {
    googleSignInClient(context).signOut()
}

/**
 * Returns a factory, so each call creates a new owner-filtered listener that emits the full set of
 * matching children on every change.
 */
fun query(reference: String): (String, FirebaseDatabase) -> Flowable<DataSnapshot> = { userId, database ->
    val ownedQuery = database.getReference(reference)
        .orderByChild("owner")
        .equalTo(userId)
    RxFirebaseDatabase.dataChanges(ownedQuery, BackpressureStrategy.LATEST)
}

/**
 * Firebase allows this only before any other use of the instance, so it has to run before the hot
 * streams in this file are initialized.
 */
fun enablePersistence(database: FirebaseDatabase = database()) {
    database.setPersistenceEnabled(true)
}

fun database(): FirebaseDatabase = FirebaseDatabase.getInstance()

/**
 * Errors if the user node is absent, because getValue returns null and !! throws.
 */
private fun userStream(userId: String, database: FirebaseDatabase): Flowable<User> {
    val reference = database.getReference("users/$userId")
    return RxFirebaseDatabase.dataChanges(reference, BackpressureStrategy.LATEST)
        .map { it.getValue(User::class.java)!! }
}

fun currentUserOnce(auth: FirebaseAuth): Maybe<String> =
    RxFirebaseAuth.getCurrentUser(auth)
        .map { it.uid }

/**
 * Any value other than 0L, false or null counts as completed; true, 1L and a string all return
 * true.
 */
fun completed(action: DataSnapshot?): Boolean {
    val value = action?.child("completed")?.value
    return value != 0L && value != null && value != false
}

fun auth(): FirebaseAuth = FirebaseAuth.getInstance()

/**
 * Without a signed-in user, flatMapSingle on the empty Maybe signals NoSuchElementException.
 */
fun idToken(auth: FirebaseAuth): Single<String> =
    RxFirebaseAuth.getCurrentUser(auth)
        .flatMapSingle(IdTokenMapper)

/**
 * Uses the same truth rule as completed().
 */
fun markedForDeletion(action: DataSnapshot?): Boolean {
    val value = action?.child("markedForDeletion")?.value
    return value != 0L && value != null && value != false
}

// Seconds after midnight; defaults to 9:00.
fun time(reminder: DataSnapshot?): Long =
    reminder?.child("time")?.value as? Long ?: 32400L

fun firestore(): FirebaseFirestore = FirebaseFirestore.getInstance()

/**
 * Returns the current uid without a network call when already signed in; otherwise it signs in and
 * retries every three seconds with no limit.
 */
fun signInAnonymously(auth: FirebaseAuth = auth()): Single<String> {
    val uid = auth.currentUser?.uid
    if (uid != null) {
        Log.i("AUTH", "signInAnonymously: user already signed in $uid")
        return Single.just(uid)
    }
    Log.i("AUTH", "signInAnonymously: signing in anonymously $uid")
    return RxFirebaseAuth.signInAnonymously(auth)
        .map { it.uid }
        .doOnSuccess { Log.i("AUTH", "signInAnonymously: signed in $it") }
        .retryWhen { errors -> errors.delay(3, TimeUnit.SECONDS) }
}

/**
 * A missing or non-string title gives an empty string.
 */
fun title(action: DataSnapshot?): String =
    action?.child("title")?.value as? String ?: ""

private fun signOutOfFirebase(): Completable = Completable.fromAction {
    auth().signOut()
}

private fun signOutOfFacebook(): Completable = Completable.fromAction { LoginManager.getInstance().logOut() }

/**
 * Switches to the user node for each uid, and the !! throws while signed out.
 */
fun userOnceAndStream(): Flowable<User> = userIdConnectableFlowable.switchMap {
    userStream(it.value!!, database())
        .subscribeOn(Schedulers.io())
}

/**
 * Looks up the FirebaseAuth instance again on every read.
 */
val auth: FirebaseAuth get() = auth()

/**
 * Returns the root reference of the default database on every read.
 */
val database: DatabaseReference get() = database().reference

fun keepSignedIn(): Flowable<Optional<FirebaseUser>> = authConnectableFlowable.switchMap(AuthStateMapper)

/**
 * Returns completeAction's Maybe, so the change is written only once that Maybe is subscribed.
 */
fun setActionComplete(identifier: String, completed: Boolean) = completeAction(identifier, completed)

/**
 * Returns an empty string while signed out.
 */
fun currentUserId(): String = auth().currentUser?.uid ?: ""

/**
 * Each uid emission cancels the previous listener and opens a new query. Children that do not
 * convert to T are dropped, the key becomes the identifier, and the results are keyed by it. defer
 * rebuilds the query on every subscription, so retries inside the switchMap rerun it without
 * disturbing the uid stream.
 */
private inline fun <reified T : Model> connectableFlowable(
    crossinline query: (String, FirebaseDatabase) -> Flowable<DataSnapshot>
): ConnectableFlowable<Map<String, T>> = userIdConnectableFlowable
    .doOnNext(UserQueryLogger)
    .switchMap { userId ->
        Flowable.defer { query(userId.value!!, database()) }
            .map { snapshot ->
                snapshot.children.mapNotNull { child -> child.getValue(T::class.java)?.copyToIdentifier(child.key!!) as? T }
                    .associateBy { it.identifier }
            }
            .retryWhen(RetryDelayHandler)
    }
    .replay(1).apply { connect() }
