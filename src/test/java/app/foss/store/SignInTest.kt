package app.foss.store

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun logIn(user: String, pass: String) {
        rule.onNodeWithText("Username").performTextInput(user)
        rule.onNodeWithText("Password").performTextInput(pass)
        rule.onNodeWithText("Log in").performClick()
    }

    @Test fun signingInShowsTheStore() {
        logIn("alice", "alice-pass")
        rule.waitForText("Mail")
    }
}
