/*
 * Tests shared code that the other Keep apps use, posing as those apps through a ContextWrapper
 * that reports another package name. It covers the version lookup behind the update banner and the
 * banner itself over two installed apps. It also covers the fallback when the Store activity is
 * missing and the login screen's offer of the Store's saved session.
 */
package app.foss.shared

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.foss.store.MainActivity
import app.foss.store.StandIn
import app.foss.store.packageInfo
import app.foss.store.waitForText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the shared code does for the other Keep apps: the update banner and "Use Store login". */
@RunWith(RobolectricTestRunner::class)
class SharedAppsTest {
    /**
     * Notes is installed at version code 20 and Mail at 14, before the compose rule starts.
     */
    @get:Rule(order = 0) val standIn = StandIn(null, "app.keep.notes" to 20L, "app.keep.mail" to 14L)
    @get:Rule(order = 1) val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()

    // Another Keep app, as the shared code sees it.
    private fun keepApp(pkg: String) = object : ContextWrapper(app) { override fun getPackageName() = pkg }

    @Test fun storeRemoteVersionReadsTheFirstEntryOfThePackage() {
        val apps = Json.parseToJsonElement("""[{"applicationId": "a", "name": "A", "versionName": "2.1", "versionCode": 21},
            {"applicationId": "a", "name": "A", "versionCode": 30}, {"applicationId": "b", "name": "B", "versionCode": 5}]""").jsonArray.map { it.jsonObject }
        // Only the first entry for a package counts: a gives 21 although a later entry says 30,
        // and the label is the name plus versionName when one is present.
        assertEquals("A 2.1" to 21, storeRemoteVersion(apps, "a"))
        assertEquals("B" to 5, storeRemoteVersion(apps, "b"))
        // A package missing from the catalog gives null.
        assertNull(storeRemoteVersion(apps, "c"))
    }

    @Test fun bannerShowsOnlyWhenTheCatalogIsNewer() {
        val api = KeepApi(KeepApi.authenticate(standIn.server.url, "alice", "alice-pass", null, "notes", "", false))
        rule.setContent {
            Column {
                // Each banner sees its own package through LocalContext, so one screen shows both
                // cases.
                CompositionLocalProvider(LocalContext provides keepApp("app.keep.notes")) { StoreUpdateBanner { api.storeApps() } }
                CompositionLocalProvider(LocalContext provides keepApp("app.keep.mail")) { StoreUpdateBanner { api.storeApps() } }
            }
        }
        rule.waitForText("Update available: Notes 2.1")
        // Mail, installed at 14, must show no banner.
        rule.onNodeWithText("Update available: Mail", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Go to main Play Store").performClick()
        // The banner's button starts the Store's MainActivity.
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(app as android.app.Application).nextStartedActivity.component)
    }

    @Test fun withoutTheStoreItsDownloadPageOpens() {
        // With the Store activity removed, openKeepStore must open the download page as an
        // ACTION_VIEW instead.
        shadowOf(app.packageManager).removeActivity(ComponentName(app, MainActivity::class.java))
        openKeepStore(app)
        val view = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://store.example/download/store.apk"), view.data)
    }

    @Test fun anotherAppOffersTheStoreLogin() {
        val saved = KeepApi.authenticate(standIn.server.url, "alice", "alice-pass", null, "store", "", false)
        // The session is saved through SessionStore on the test's own context, where the login
        // screen finds it and offers it by username.
        SessionStore(app).save(saved)
        var got: Session? = null
        rule.setContent { LoginScreen("notes") { got = it } }
        rule.onNodeWithText("Use Store login (alice)").performClick()
        // The click hands back an equal Session, compared field by field as a data class.
        assertEquals(saved, got)
    }
}
