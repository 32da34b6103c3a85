/*
 * Starts the weather server first, so the app has something to call when it first loads. It
 * launches MainActivity through ActivityScenario, and the empty compose rule attaches to the
 * content that activity composes. Output is gathered only once the first text node appears and the
 * UI is idle, and nothing is asserted.
 */
package ai.piper.gardenlog

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, not a test: launches MainActivity under Robolectric (with `-Dlink=sprig://…`
 * if given) against the weather stand-in, prints the text on the screen and writes
 * target/screen.png. Surefire leaves it out of the test run; the README names its command.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * createEmptyComposeRule launches no activity itself; it finds the Compose content of the one
     * that ActivityScenario starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Reading url runs its lazy initializer, which starts the server and sets the weather
        // system properties before the app launches.
        WeatherStandIn.url
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // A blank link property counts as absent. Otherwise the intent becomes ACTION_VIEW with
        // that URI, the way a link from outside arrives.
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodes(SemanticsMatcher("text") { it.config.getOrNull(SemanticsProperties.Text) != null }).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            // The unmerged tree keeps each Text node separate instead of merged into its parent;
            // nodes without text contribute nothing.
            compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
                .forEach { println(it) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Both sizes are held to at least 1 because createBitmap rejects zero, which a
                // window that was never laid out would report.
                val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory; PNG is lossless, so the quality
                // argument has no effect.
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: target/screen.png")
            }
        }
    }
}
