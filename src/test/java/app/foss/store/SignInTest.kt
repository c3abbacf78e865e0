/*
 * Runs MainActivity's login screen against the KeepServer. It covers sign-in, account creation and
 * a second attempt with a 2FA code. It also covers the saved session surviving recreation until
 * the server refuses its token.
 */
package app.foss.store

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.foss.shared.KeepApi
import app.foss.shared.Session
import app.foss.shared.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun signingInShowsTheStore() {
        rule.submit("alice", "alice-pass")
        rule.waitForText("Mail")
    }

    @Test fun createAccountRegistersAndSignsIn() {
        rule.submit("carol", "carol-pass", "Create account")
        rule.waitForText("Mail")
        // Authenticating again without register shows that the account now exists.
        assertEquals("carol", KeepApi.authenticate(standIn.server.url, "carol", "carol-pass", null, "store", "", false).username)
    }

    @Test fun failedLoginAsksForTheCodeThatThenSignsIn() {
        rule.submit("bob", "bob-pass")
        // The first attempt without a code fails; the test only adds the code and presses Log in
        // again.
        rule.waitForText("Login failed. If you use 2FA, enter the code.")
        rule.onNodeWithText("2FA code").performTextInput("246810")
        rule.onNodeWithText("Log in").performClick()
        rule.waitForText("Mail")
    }

    @Test fun sessionIsRestoredOnTheNextLaunchAndDroppedOn401() {
        rule.submit("alice", "alice-pass")
        rule.waitForText("Mail")
        // Recreating the activity must restore the session from SessionStore and skip the login
        // form.
        rule.activityRule.scenario.recreate()
        rule.waitForText("Mail")
        rule.onNodeWithText("Username").assertDoesNotExist()

        val store = SessionStore(rule.activity)
        // This token is one the server doesn't accept, so on the next launch the app must return
        // to login and clear the store.
        store.save(Session("expired", standIn.server.url, "", "alice"))
        rule.activityRule.scenario.recreate()
        rule.waitForText("Username")
        assertNull(store.load())
    }
}
