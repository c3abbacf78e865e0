/*
 * Runs MainActivity under Robolectric against the KeepServer and, given the keep.user and
 * keep.password properties, signs in first. It then prints every text of the unmerged semantics
 * tree and saves a PNG of the window.
 */
package app.foss.store

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start, not a test: MainActivity in its host (Robolectric) against the stand-in
 *  server. Given -Dkeep.user and -Dkeep.password it logs in as a user would; then it prints the
 *  text on the screen and saves a picture of it to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        System.getProperty("keep.user")?.let { user ->
            rule.submit(user, System.getProperty("keep.password", ""))
            // runCatching swallows the timeout, so a failed login still prints and draws the login
            // screen.
            runCatching { rule.waitForText("Get") }
        }
        rule.waitForIdle()
        // Collects the node's own texts first, then its children's, depth first.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
        println(texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n", "--- the screen ---\n"))
        val view = rule.activity.window.decorView
        // Drawing the decor view into an ARGB bitmap relies on the NATIVE graphics mode set on the
        // class.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).apply { view.draw(Canvas(this)) }
        // The path is relative, resolved from the working directory, and the target folder must
        // already exist.
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
