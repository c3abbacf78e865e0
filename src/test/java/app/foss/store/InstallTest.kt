/*
 * Drives the catalog's Get and Update buttons through Installer and checks what reaches the
 * system. With an APK viewer registered, a fresh install starts an ACTION_VIEW for the cached
 * file. Without one, a PackageInstaller session is committed and its status intents are fed back
 * into MainActivity. An update commits a session for the package even when the viewer is present.
 */
package app.foss.store

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class InstallTest {
    /**
     * The saved session opens the catalog directly, and Mail installed at 10 makes its row show
     * Update.
     */
    @get:Rule(order = 0) val standIn = StandIn("alice", "app.keep.mail" to 10L)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val pm get() = rule.activity.packageManager

    // An activity that views APKs, as the system's package installer does.
    private fun addApkViewer() {
        val viewer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        shadowOf(pm).addActivityIfNotPresent(viewer)
        // Matches the installer intent: ACTION_VIEW on a content URI with the APK MIME type.
        shadowOf(pm).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content"); addDataType("application/vnd.android.package-archive")
        })
    }

    /**
     * The same path Installer writes to: cacheDir/apks/name.apk.
     */
    private fun apk(name: String) = File(rule.activity.cacheDir, "apks/$name.apk")

    @Test fun getHandsTheApkToTheInstallerAndTheRowTurnsToOpen() {
        addApkViewer()
        rule.press("Tasks", "Get")
        val view = rule.started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        // The bytes in the cache must equal the server's APK, which shows the download went to
        // that file.
        assertArrayEquals(standIn.server.apk("tasks"), apk("tasks").readBytes())
        // Installing the package lets the row turn to Open.
        shadowOf(pm).installPackage(packageInfo("org.example.tasks", 9))
        rule.waitForButton("Tasks", "Open")
    }

    @Test fun withoutAViewerASessionIsCommittedAndReportsBack() {
        rule.press("Tasks", "Get")
        rule.waitForText("Confirm the install")
        // Marks the one committed session as failing; the app's status intent is then expected as
        // the next started activity.
        shadowOf(pm.packageInstaller).setSessionFails(pm.packageInstaller.allSessions.single().sessionId)
        val status = rule.started()
        assertEquals("app.keep.store.INSTALL_STATUS", status.action)
        // Copies of the status intent, with extras added, are delivered through onNewIntent as
        // installer reports.
        fun deliver(extras: Intent.() -> Unit) = rule.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(status).apply(extras))
        }
        // Pending user action: the app must start the intent carried in EXTRA_INTENT.
        deliver { putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION); putExtra(Intent.EXTRA_INTENT, Intent("confirm")) }
        assertEquals("confirm", rule.started().action)
        // Failure: the status message must reach the screen.
        deliver { putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE); putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK") }
        rule.waitForText("INSTALL_FAILED_INVALID_APK")
    }

    @Test fun updateCommitsASessionForThePackage() {
        addApkViewer()
        // The archive now names app.keep.mail, already installed at 10, which handOff passes on as
        // an update when installedVersionCode is above 0.
        shadowOf(pm).setPackageArchiveInfo(apk("mail").path, packageInfo("app.keep.mail", 14))
        rule.press("Mail", "Update")
        rule.waitForText("Confirm the install")
        assertEquals("app.keep.mail", pm.packageInstaller.allSessions.single().appPackageName)
        // The session's status intent, not the APK viewer.
        assertEquals("app.keep.store.INSTALL_STATUS", rule.started().action)
    }

    @Test fun anAppWithoutAnApkShowsTheError() {
        // Music's download ends in 404, and that error text reaches the status line.
        rule.press("Music", "Get")
        rule.waitForText("apk 404")
    }

    @Test fun theGithubEntryIsFetchedFromItsAsset() {
        addApkViewer()
        // Weather's entry goes through installGithubAsset and is saved under the asset's own name.
        rule.press("Weather", "Get")
        rule.started()
        assertArrayEquals(standIn.server.apk("weather"), apk("weather-3.0.1").readBytes())
    }
}
