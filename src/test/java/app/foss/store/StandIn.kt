/*
 * Sets up each test's world before the activity exists: a fresh KeepServer whose URL goes into the
 * keep.server property, a cleared FileProvider cache, an optional saved session, and fake
 * installed packages. The helpers below wait up to ten seconds for text, catalog buttons or
 * started activities.
 */
package app.foss.store

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import app.foss.shared.KeepApi
import app.foss.shared.SessionStore
import keep.stub.KeepServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in Keep server and points the app at it (the keep.server setting); given a
 *  user, that user's session is saved as a launch before this one would have, and [installed]
 *  packages are on the device, all before the activity starts. */
class StandIn(private val user: String? = null, private vararg val installed: Pair<String, Long>) : ExternalResource() {
    /**
     * Set in before, so it is only valid while a test runs.
     */
    lateinit var server: KeepServer
    override fun before() {
        server = KeepServer().start()
        System.setProperty("keep.server", server.url)
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // FileProvider keeps its roots for the process, and each test here has a new data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // The password is the name followed by -pass and register is false, so the user must
        // already exist on the server.
        user?.let { SessionStore(app).save(KeepApi.authenticate(server.url, it, "$it-pass", null, "store", "", false)) }
        // For tests that draw shared screens in a plain activity.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // Each pair is a package name and its long version code.
        installed.forEach { (pkg, code) -> shadowOf(app.packageManager).installPackage(packageInfo(pkg, code)) }
    }
    /**
     * One server per test, stopped after it.
     */
    override fun after() = server.stop()
}

fun packageInfo(pkg: String, code: Long) = PackageInfo().apply { packageName = pkg; longVersionCode = code }

/**
 * Fails the test with a timeout if the text doesn't appear within 10 s; substring allows partial
 * matches.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Types [user] and [pass] into the login screen and presses [button]. */
fun ComposeTestRule.submit(user: String, pass: String, button: String = "Log in") {
    onNodeWithText("Username").performTextInput(user)
    onNodeWithText("Password").performTextInput(pass)
    onNodeWithText(button).performClick()
}

/** The button [label] on the catalog row of [app]. */
fun button(app: String, label: String): SemanticsMatcher = hasText(label) and hasClickAction() and hasParent(hasAnyDescendant(hasText(app, substring = true)))

/**
 * button matches a clickable node labelled label whose parent has a descendant containing the app
 * text, which picks out the button in that app's row.
 */
fun ComposeTestRule.waitForButton(app: String, label: String) =
    waitUntil(10_000) { onAllNodes(button(app, label)).fetchSemanticsNodes().isNotEmpty() }

/** Presses the button [label] on the catalog row of [app]. */
fun ComposeTestRule.press(app: String, label: String) {
    // Waits first, because the catalog rows appear only after loading.
    waitForButton(app, label)
    onNode(button(app, label)).performClick()
}

/** The next activity that the app started. */
fun AndroidComposeTestRule<*, MainActivity>.started(): Intent {
    // peek leaves the intent queued and next removes it, so each call returns the following
    // started activity in turn.
    waitUntil(10_000) { shadowOf(activity).peekNextStartedActivity() != null }
    return shadowOf(activity).nextStartedActivity
}
