/*
 * Checks that input rules refuse blank entries before any account call is made, and how
 * OptionsErrorHandler turns an exception into a toast.
 */
package com.galdazo.actions.auth

import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {

    /**
     * blockingGet on a Completable returns its error or null, so this gives the error message or
     * null on success.
     */
    private fun errorOf(check: () -> io.reactivex.Completable) = check().blockingGet()?.message

    @Test
    fun blankEntriesAreRefusedBeforeAnyAccountCall() {
        // Each check fails on its first blank field: name is only reached when email and password
        // are present.
        assertEquals("Email can't be blank.", errorOf { routeEmailSignIn("", Fragment(), true) })
        assertEquals("Password can't be blank.", errorOf { registerWithEmail("e@example.com", "", "") })
        assertEquals("Name can't be blank.", errorOf { registerWithEmail("e@example.com", "pw", "") })
    }

    @Test
    fun optionsErrorsShowTheirMessageOrNothing() {
        OptionsErrorHandler.accept(Exception("offline"))
        assertEquals("offline", ShadowToast.getTextOfLatestToast())
        OptionsErrorHandler.accept(Exception())
        // An exception without a message leaves an empty toast text.
        assertEquals("", ShadowToast.getTextOfLatestToast())
    }
}
