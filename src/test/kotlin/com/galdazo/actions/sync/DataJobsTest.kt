/*
 * Robolectric tests of the sync and browser data jobs, run against Firebase Database and Auth.
 * Each test starts signed in as a fresh user and drives a job. It then reads the result back
 * either at a database path through value() or by waiting on one of the app's streams with
 * latest(). Many job calls are subscribed without being awaited, so the reads poll with waitFor
 * until the expected state appears.
 */
package com.galdazo.actions.sync

import com.galdazo.actions.browser.deleteActionsInList
import com.galdazo.actions.browser.deleteMarkedActions
import com.galdazo.actions.browser.markActionDeleted
import com.galdazo.actions.browser.undoDeletedActions
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.DEFAULT_THEME
import com.galdazo.actions.model.Due
import com.galdazo.actions.model.Membership
import com.galdazo.actions.model.Notification
import com.galdazo.actions.model.Rem
import com.galdazo.actions.model.Rep
import com.galdazo.actions.model.THEME_COLOR_MAP
import com.galdazo.actions.model.User
import com.galdazo.actions.ui.create.ActionCreator
import com.galdazo.actions.ui.list.await
import com.galdazo.actions.ui.list.createAction
import com.galdazo.actions.ui.list.signInFreshUser
import com.galdazo.actions.ui.list.storedAction
import com.galdazo.actions.ui.list.storedActions
import com.galdazo.actions.ui.list.waitFor
import cloudfunctions.CloudFunctions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.androidhuman.rxfirebase2.database.RxFirebaseDatabase
import io.reactivex.BackpressureStrategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import java.util.TimeZone

/** The data jobs of sync/ and browser/ on the database and auth stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DataJobsTest {

    private val root = FirebaseDatabase.getInstance().reference
    private val today = LocalDate.now()
    private lateinit var uid: String

    /**
     * Takes the first snapshot of the path, so it returns what is stored at the moment of the
     * call, or null when nothing is there; callers poll it when a write may still be pending.
     */
    private fun value(path: String): Any? =
            RxFirebaseDatabase.dataChanges(root.child(path), BackpressureStrategy.LATEST).blockingFirst().value

    /**
     * Subscribes, keeps only the newest emission, polls with waitFor until done accepts it, then
     * disposes the subscription and returns that emission.
     */
    private fun <T> latest(stream: io.reactivex.Flowable<T>, done: (T) -> Boolean): T {
        var last: T? = null
        val d = stream.subscribe { last = it }
        waitFor { last?.let(done) == true }
        d.dispose()
        return last!!
    }

    @Before
    fun signIn() {
        uid = signInFreshUser()
    }

    @Test
    fun withNobodySignedInTheAppSignsInAnonymously() {
        FirebaseAuth.getInstance().signOut()
        // Signing out first leaves keepSignedIn to create a new anonymous user, so the emitted
        // user must differ from the one the setup signed in.
        val user = latest(keepSignedIn()) { it.value != null }.value!!
        assertTrue(user.isAnonymous)
        assertNotEquals(uid, user.uid)
    }

    @Test
    fun streamsHoldOnlyTheSignedInOwnersActionsAndLists() {
        // One update writes an action owned by someone else and a list owned by this user; only
        // this user's records may reach the streams.
        root.updateChildren(mapOf("actionsApp/actions/theirs" to mapOf("owner" to "someone", "title" to "Theirs"),
                "actionsApp/lists/L1" to mapOf("owner" to uid, "title" to "Home")))
        createAction("Mine")
        assertEquals(listOf("Mine"), storedActions().map { it.title })
        assertEquals(listOf("Home"), latest(listsConnectableFlowable) { lists -> lists.any { it.title == "Home" } }.map { it.title })
        assertEquals("L1", listOnceAndStream("L1").blockingFirst().identifier)
    }

    /**
     * 32400 seconds is 9 hours, the same seconds-of-day unit the notifications test uses; the
     * final wait lets callers read the stored action only once its repeats are visible.
     */
    private fun createRepeating(title: String): Action = ActionCreator.create(Action(titleUntyped = title,
            dueUntyped = Due(today, TimeZone.getDefault()),
            reminders = setOf(Rem(identifierUntyped = newIdentifier(), timeUntyped = 32400L)),
            repeats = setOf(Rep(identifierUntyped = newIdentifier(), modeUntyped = 0L, ruleUntyped = "FREQ=DAILY")))).await()
            .also { created -> waitFor { storedAction(created.identifier)?.repeats?.isNotEmpty() == true } }

    @Test
    fun createdActionKeepsItsRemindersAndRepeatsOwnedByTheUser() {
        val action = storedAction(createRepeating("Water plants").identifier)!!
        assertEquals(uid, action.owner)
        assertEquals(uid to action.identifier, action.reminders.single().let { it.owner to it.action })
        assertEquals(uid to action.identifier, action.repeats.single().let { it.owner to it.action })
    }

    @Test
    fun completingARepeatingActionAddsItsNextOccurrenceAndUncompletingClearsTheDate() {
        val id = createRepeating("Stretch").identifier
        // The result holds two actions, which the checks below read as the completed action and
        // its next occurrence.
        assertEquals(2, completeAction(id).await().size)

        val done = storedAction(id)!!
        assertTrue(done.completed)
        assertTrue(Math.abs(done.completionDate!!.time - System.currentTimeMillis()) < 60_000)
        // The next occurrence is the only action with another identifier; with FREQ=DAILY and a
        // due date of today it must be due tomorrow, keep the reminder and count one repeat.
        val next = latest(actionsConnectableFlowable) { list -> list.any { it.identifier != id } }.single { it.identifier != id }
        assertEquals(today.plusDays(1), next.due!!.date)
        assertFalse(next.completed)
        assertEquals(1L, next.repeats.single().count)
        assertEquals(1, next.reminders.size)

        // Not awaited, so the check polls until storage shows the action uncompleted before
        // asserting that its completion date was cleared.
        completeAction(id, false).subscribe()
        waitFor { storedAction(id)?.completed == false }
        assertNull(storedAction(id)!!.completionDate)
    }

    @Test
    fun deletionIsMarkedUndoneAndThenDoneForGoodWithItsReminders() {
        val id = createRepeating("Call Ann").identifier
        val reminder = storedAction(id)!!.reminders.single().identifier
        // Marking can be reversed with undoDeletedActions; only a second mark followed by
        // deleteMarkedActions removes the action, and its reminder record under actionsApp/rems
        // goes with it.
        markActionDeleted(id)
        waitFor { storedAction(id)?.markedForDeletion == true }
        undoDeletedActions()
        waitFor { storedAction(id)?.markedForDeletion == false }
        assertFalse(storedAction(id)!!.markedForDeletion)

        markActionDeleted(id)
        waitFor { storedAction(id)?.markedForDeletion == true }
        deleteMarkedActions()
        waitFor { storedAction(id) == null }
        assertNull(storedAction(id))
        assertNull(value("actionsApp/rems/$reminder"))
    }

    @Test
    fun deletingAListDeletesItsActionsAndThenTheList() {
        // The list is written directly. The wait ends when the list path is gone, and by then its
        // action must also be gone, leaving only the action created outside it.
        root.child("actionsApp/lists/L2").setValue(mapOf("owner" to uid, "title" to "Errands"))
        createAction("Post letter", list = "L2")
        createAction("Elsewhere")
        deleteActionsInList("L2")
        waitFor { value("actionsApp/lists/L2") == null }
        assertNull(value("actionsApp/lists/L2"))
        assertEquals(listOf("Elsewhere"), storedActions().map { it.title })
    }

    @Test
    fun nextListDisplayIndexComesAfterTheLastAndIsZeroForAnEmptyList() {
        val first = createAction("One", list = "L3")
        // Worked through: if the first action in L3 got displayIndex d, the next index must be d +
        // Int.MAX_VALUE; a list with no actions yields 0.
        assertEquals(first.displayIndex + Int.MAX_VALUE, nextListDisplayIndex("L3").blockingGet())
        assertEquals(0L, nextListDisplayIndex("Empty").blockingGet())
    }

    @Test
    fun userInfoConsentAndRatingAreWrittenToTheUserRecord() {
        // The three writes are subscribed without waiting; latest holds off until both flags are
        // stored, and the consent update must also leave a numeric timestamp beside its flag.
        UserInfoSync.syncUserInfo(RuntimeEnvironment.getApplication()).subscribe()
        UserInfoSync.updateEmailConsent(true).subscribe()
        UserInfoSync.updateRatingStatus(true).subscribe()
        val user: User = latest(userOnceAndStream()) { it.ratedActionsInPlayStoreUntyped == true && it.emailPermissionUntyped == true }
        assertEquals(TimeZone.getDefault().id, user.timezoneUntyped)
        assertTrue(value("users/$uid/emailPermissionUpdatedAt") is Long)
    }

    @Test
    fun aRepeatSetPatchWritesTheChangedAndRemovedRepeatsOfTheSetBefore() {
        // ApplyPatch is fed successive repeat sets: the second set changes rk's count from 1 to 2
        // and drops rg, so the patch must update rk and delete rg under actionsApp/reps.
        val patch = DataStreams.ApplyPatch(root)
        val kept = Rep(identifierUntyped = "rk", ownerUntyped = uid, countUntyped = 1L)
        patch.accept(setOf(kept, Rep(identifierUntyped = "rg", ownerUntyped = uid, countUntyped = 1L)))
        patch.accept(setOf(kept.copy(countUntyped = 2L)))
        assertEquals(2L, (value("actionsApp/reps/rk/count") as Number).toLong())
        assertNull(value("actionsApp/reps/rg"))
    }

    @Test
    fun membershipIsTheUnpaidTrialAndTellsAnAnonymousUserFromAnAccount() {
        val anonymous: Membership = latest(membershipConnectableFlowable) { it.anonymous == true }
        assertEquals("trial", anonymous.type)
        assertFalse(anonymous.expired)
        // expiry is compared in seconds, hence the multiplication by 1000 against the millisecond
        // clock; creating an account then turns the same stream's anonymous flag to false.
        assertTrue(anonymous.expiry * 1000 > System.currentTimeMillis())
        createUser("lee-$uid@example.com", "secret-1", "Lee").blockingAwait()
        assertEquals(false, latest(membershipConnectableFlowable) { it.email == "lee-$uid@example.com" }.anonymous)
    }

    @Test
    fun onlyRemindersStillAheadOfUndeletedActionsDueTodayOrLaterBecomeNotifications() {
        // Each reminder is keyed by its title's hash, with its time in seconds of the day and a
        // day offset.
        fun remind(title: String, due: LocalDate, seconds: Long, days: Long = 0L) {
            val id = createAction(title, due).identifier
            root.child("actionsApp/rems/r${title.hashCode()}").setValue(mapOf("owner" to uid, "action" to id, "time" to seconds, "dateOffset" to days))
        }
        // 86399 s is 23:59:59, still ahead today, and 0 s is midnight, already past; the overdue
        // action is due yesterday and is left out despite its offset, so one notification remains.
        remind("Later today", today, 86_399L)
        remind("Already past", today, 0L)
        remind("Overdue", today.minusDays(1), 86_399L, 2L)
        val list: List<Notification> = latest(notifications()) { it.isNotEmpty() }
        assertEquals(listOf("Later today"), list.map { it.content })
        assertEquals(today.atTime(LocalTime.of(23, 59, 59)), list.single().displayTime)
    }

    @Test
    fun signingInMovesTheAnonymousUsersDataToTheAccount() {
        CloudFunctions.start()
        val id = createAction("Keep me").identifier
        // The migration subscription opens before the account is created and is disposed only
        // after ownership changes, so it stays live across the sign-in; the wait allows up to 10
        // seconds.
        val migration = UserDataMigrator.migrateUserData().subscribe()
        createUser("kim-$uid@example.com", "secret-1", "Kim").blockingAwait()
        val account = FirebaseAuth.getInstance().currentUser!!.uid
        waitFor(10_000) { storedAction(id)?.owner == account }
        migration.dispose()
        assertEquals(account, storedAction(id)?.owner)
    }

    @Test
    fun themeFollowsTheStoredModeAndNamesFallBackToTheDefault() {
        val context = RuntimeEnvironment.getApplication()
        // Outside dark mode, observeDarkModeTheme gives the stored light colour; once the mode is
        // DARK it gives DarkMode, and getThemeByName falls back to DEFAULT_THEME for unknown
        // names.
        ThemePreferences.setLightThemeColor(context, "Red")
        assertEquals("Red", ThemePreferences.observeDarkModeTheme(context).blockingFirst())
        ThemePreferences.setTheme(context, ThemeMode.DARK.value)
        assertEquals("DarkMode", ThemePreferences.observeDarkModeTheme(context).blockingFirst())
        assertEquals(THEME_COLOR_MAP["Red"], ThemePreferences.getThemeByName("Red"))
        assertEquals(DEFAULT_THEME, ThemePreferences.getThemeByName("No such colour"))
    }
}
