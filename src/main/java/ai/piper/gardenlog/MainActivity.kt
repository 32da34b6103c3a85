/*
 * Derives a link string from the launching intent's data URI, holds it in Compose state and hands
 * it to SprigApp, keeping it across new intents and saved-state restoration.
 */
package ai.piper.gardenlog

import ai.piper.gardenlog.ui.SprigApp
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    private var link: String? by mutableStateOf(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // The nanoTime launch parameter makes each delivered string differ even when the same URI
        // arrives twice, so the state value changes; an intent with no data gives null.
        link = intent.data?.buildUpon()
            ?.appendQueryParameter("launch", System.nanoTime().toString())
            ?.build()
            ?.toString()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("sprigLink", link)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A saved link takes precedence, so restoration reuses the stamped value instead of adding
        // a new one.
        link = savedInstanceState?.getString("sprigLink")
            ?: intent.data?.buildUpon()
            ?.appendQueryParameter("launch", System.nanoTime().toString())
            ?.build()
            ?.toString()
        setContent {
            SprigApp(link = link)
        }
    }
}
