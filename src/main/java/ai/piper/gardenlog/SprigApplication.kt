/*
 * Creates the Room database and repository lazily on first access, and starts a background
 * collection on the IO dispatcher when the application is created.
 */
package ai.piper.gardenlog

import ai.piper.gardenlog.data.GardenDatabase
import ai.piper.gardenlog.data.GardenRepository
import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class SprigApplication : Application() {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val repository: GardenRepository by lazy {
        val database = Room.databaseBuilder(this, GardenDatabase::class.java, "garden.db").build()
        GardenRepository(database)
    }

    override fun onCreate() {
        super.onCreate()
        // Refresh the widget whenever plants, entries or preferences change.
        applicationScope.launch {
            // combine emits only after all three flows have emitted once, then on every later
            // emission from any of them; the values are discarded.
            combine(
                repository.dao.observePlants(),
                repository.dao.observeEntries(),
                repository.dao.observePreferences(),
            ) { _, _, _ -> }.collect {
                // runCatching swallows update failures so the collection keeps running.
                runCatching { SprigWidget.update(this@SprigApplication) }
            }
        }
    }
}
