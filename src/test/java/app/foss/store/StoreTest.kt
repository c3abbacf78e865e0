/*
 * Checks the signed-in catalog against the KeepServer's apps, with Mail at 10, Notes at 21 and
 * Weather at 301 installed. It covers row texts and order, which button each row shows, and the
 * intents that Open, Uninstall and Allow installs start. It also covers the refresh after a
 * package-added broadcast.
 */
package app.foss.store

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class StoreTest {
    @get:Rule(order = 0) val standIn = StandIn("alice", "app.keep.mail" to 10L, "app.keep.notes" to 21L, "app.keep.weather" to 301L)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun catalogShowsEachAppWithTheStoreFirst() {
        rule.waitForText("Music")
        // Each row reads version, size and description; an app without a size shows a dash.
        rule.onNodeWithText("1.4.0 - 7.9 KB - Mail on your Keep server").assertExists()
        rule.onNodeWithText("2.1 - 8.9 KB").assertExists()
        rule.onNodeWithText("0.1 - — - Coming soon").assertExists()
        val store = rule.onNodeWithText("0.2.26 - 8.9 KB - Apps of this Keep server").getBoundsInRoot().top
        // The Store's own row must sit above Mail's.
        assertTrue(store < rule.onNodeWithText("Mail").getBoundsInRoot().top)
    }

    @Test fun buttonFollowsTheInstalledVersion() {
        // A package not installed gives Get and an older installed one gives Update, while Notes
        // and the Store give Open.
        rule.waitForButton("Tasks", "Get")
        rule.waitForButton("Mail", "Update")
        rule.waitForButton("Notes", "Open")
        rule.waitForButton("Apps of this Keep server", "Open")
    }

    @Test fun openStartsTheAppOrSaysWhyNot() {
        val notes = ComponentName("app.keep.notes", "app.keep.notes.Main")
        // Gives Notes a launcher activity so Open has something to start; Weather gets none and
        // must report Open unavailable.
        shadowOf(rule.activity.packageManager).addActivityIfNotPresent(notes)
        shadowOf(rule.activity.packageManager).addIntentFilterForActivity(notes,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        rule.press("Notes", "Open")
        assertEquals(notes, rule.started().component)
        // Open on the Store's own row only says that it is already open.
        rule.press("Apps of this Keep server", "Open")
        rule.waitForText("Store is open")
        rule.press("Weather", "Open")
        rule.waitForText("Open unavailable")
    }

    @Test fun uninstallAsksToDeleteThePackage() {
        rule.press("Mail", "Uninstall")
        val delete = rule.started()
        assertEquals(Intent.ACTION_DELETE, delete.action)
        // The delete intent names the package in a package: URI.
        assertEquals(Uri.parse("package:app.keep.mail"), delete.data)
    }

    @Test fun allowInstallsOpensTheSettingForTheStore() {
        rule.waitForText("Allow installs")
        rule.onNodeWithText("Allow installs").performClick()
        val settings = rule.started()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The setting is opened for the Store's own package, not for a listed app.
        assertEquals(Uri.parse("package:app.keep.store"), settings.data)
    }

    @Test fun packageAddedTurnsGetToOpen() {
        rule.waitForButton("Tasks", "Get")
        shadowOf(rule.activity.packageManager).installPackage(packageInfo("org.example.tasks", 9))
        // The broadcast carries the package in a package: URI, as the system's does.
        rule.activity.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.tasks")))
        rule.waitForButton("Tasks", "Open")
    }
}
