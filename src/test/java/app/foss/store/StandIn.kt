package app.foss.store

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import keep.stub.KeepServer
import org.junit.rules.ExternalResource

/** Starts the stand-in Keep server and points the app at it (the keep.server setting). */
class StandIn : ExternalResource() {
    lateinit var server: KeepServer
    override fun before() {
        server = KeepServer().start()
        System.setProperty("keep.server", server.url)
    }
    override fun after() = server.stop()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
