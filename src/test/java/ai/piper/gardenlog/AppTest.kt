package ai.piper.gardenlog

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The app as a user reaches it: MainActivity with SprigApp, the Room database of SprigApplication,
 * and the system's pickers answered through Robolectric's shadows.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    // Lifecycle keeps the first Application in a static factory and Robolectric reuses loaded classes
    // across tests, so without this a later test's view model would open an earlier test's database.
    @get:Rule(order = -2) val freshViewModelFactory = object : ExternalResource() {
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
    }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val app: SprigApplication get() = rule.activity.application as SprigApplication
    val dao get() = app.repository.dao

    @Before fun clearFileProviderCache() {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    fun <T> io(block: suspend () -> T): T = runBlocking { block() }

    fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        rule.onNodeWithText(text, substring).performClick()
        rule.waitForIdle()
    }

    fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    // A small PNG behind the app's own FileProvider, as a gallery would hand it over.
    fun image(name: String = "pick.png"): Uri {
        val file = File(app.cacheDir, "share/$name").apply { parentFile!!.mkdirs() }
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return FileProvider.getUriForFile(app, "${app.packageName}.files", file)
    }

    // Answers the picker, camera or document dialog the app just started.
    fun answer(data: Intent?, result: Int = Activity.RESULT_OK): Intent {
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, result, data)
        rule.waitForIdle()
        return started.intent
    }
}
