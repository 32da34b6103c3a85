/*
 * Exposes the garden database to screens as one combined state flow and runs most writes through a
 * single guarded coroutine helper. Four Room flows are merged into that state, while weather,
 * busy, message and error are separate flows the UI watches. Write methods hand a suspend block to
 * perform, which runs it on the IO dispatcher, ignores the call while another write is in
 * progress, and puts failure text into error. Done callbacks run only after the block returns
 * without throwing. Weather refreshes carry a request counter so only the newest request may
 * change the busy and error flags.
 */
package ai.piper.gardenlog

import ai.piper.gardenlog.data.BackupService
import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.GardenStatistics
import ai.piper.gardenlog.data.GardenWeather
import ai.piper.gardenlog.data.MediaStore
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.Preference
import ai.piper.gardenlog.data.buyWish
import ai.piper.gardenlog.data.deleteEntry
import ai.piper.gardenlog.data.moveCategory
import ai.piper.gardenlog.data.now
import ai.piper.gardenlog.data.orderCategories
import ai.piper.gardenlog.data.purgeCategory
import ai.piper.gardenlog.data.saveCare
import ai.piper.gardenlog.data.saveWish
import ai.piper.gardenlog.data.savePlantBundle
import ai.piper.gardenlog.data.savePropagation
import ai.piper.gardenlog.data.setCategoryCover
import ai.piper.gardenlog.data.strings

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction

import com.google.gson.JsonObject

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.SortedMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * GardenViewModel coordinates repository work, MediaStore, and backup/export jobs.
 * Database reads come from Room Flow; screens receive immutable state instead of owning IO.
 */
class GardenViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the process's Application is not a SprigApplication.
     */
    internal val repository = (application as SprigApplication).repository
    val media = MediaStore(application)
    private val backup = BackupService(application, repository, media)
    /**
     * Entries are sorted newest first before stateBlock sees them. WhileSubscribed(5_000) keeps
     * the four queries alive for five seconds after the last collector leaves, so a short gap such
     * as a configuration change does not restart them; GardenState() is the value until the first
     * combined emission.
     */
    val state = combine(repository.dao.observePlants(), repository.dao.observeEntries(),
        repository.dao.observePreferences(), repository.dao.observeCategories()) { plants, entries, prefs, categories ->
        stateBlock(plants, entries.sortedByDescending { it.date }, prefs, categories)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), GardenState())
    val weather = MutableStateFlow<GardenWeather?>(null)
    val weatherError = MutableStateFlow<String?>(null)
    val weatherBusy = MutableStateFlow(false)
    private var weatherJob: Job? = null
    /**
     * Bumped on every refresh or clear; a launched job captures its own copy and compares it later
     * to learn whether it is still the newest request.
     */
    private var weatherRequest = 0L
    /**
     * The location the current weather value belongs to, or null when no weather is held.
     */
    private var weatherLocation: String? = null
    val busy = MutableStateFlow(false)
    val message = MutableStateFlow<String?>(null)
    val error = MutableStateFlow<String?>(null)
    fun refreshWeather(force: Boolean = false) {
        // Reads the location from the shared state value rather than querying the database.
        val location = state.value.prefs["weatherLocation"].orEmpty()
        if (location.isBlank()) {
            // Bumping the counter here stops a still-running job from touching the busy or error
            // flags after the weather is cleared.
            weatherJob?.cancel(); weatherRequest += 1; weatherBusy.value = false
            weatherError.value = null; weather.value = null; weatherLocation = null; return
        }
        val current = weather.value
        // Cache rule: with the same location and no force, data fetched under 60_000 ms ago is
        // kept, so a fetch 45 seconds old returns early.
        if (!force && location == weatherLocation && current != null && now() - current.fetchedAt < 60_000) return
        // A different location drops the old value so the screen does not show weather for the
        // previous place while loading.
        if (location != weatherLocation) weather.value = null
        weatherJob?.cancel(); weatherRequest += 1; val request = weatherRequest; weatherBusy.value = true; weatherError.value = null
        // Only the latest request may report errors or clear the busy flag.
        weatherJob = viewModelScope.launch {
            try {
                // If the job was cancelled while the IO call ran, ensureActive throws here instead
                // of storing a superseded result.
                val result = withContext(Dispatchers.IO) { refreshWeatherSnapshot(location) }; ensureActive()
                // The result is kept only if the preference still names the fetched location; a
                // location changed mid-fetch discards it.
                if (location == state.value.prefs["weatherLocation"]) { weather.value = result; weatherLocation = location }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // Cancellation is rethrown above so that a superseded job is not reported as a
                // failure.
                if (request == weatherRequest) weatherError.value = e.message ?: "无法获取天气"
            } finally { if (request == weatherRequest) weatherBusy.value = false }
        }
    }


    /**
     * When busy is already true the call returns immediately, so its done callback never runs.
     */
    private fun perform(success: () -> Unit = {}, block: suspend () -> Unit) { if (busy.value) return
        viewModelScope.launch { busy.value = true
            // success runs back on the scope's dispatcher after the IO block has returned.
            try { withContext(Dispatchers.IO) { performBlock(block) }; success() } catch (e: CancellationException) { throw e }
            catch (e: Exception) { error.value = e.message ?: "操作失败，请重试" } finally { busy.value = false } } }
    fun savePlantBundle(plant: Plant, photos: List<String>, stars: Int?, groups: Map<String, String>,
                        wishId: String?, done: () -> Unit) {
        perform(done) { repository.savePlantBundle(plant, photos, stars, groups, wishId) }
    }
    fun save(plant: Plant, done: () -> Unit) = perform(done) { repository.savePlant(plant) }
    fun save(entry: Entry, done: () -> Unit) = perform(done) { repository.saveEntry(entry) }
    fun saveTraits(plant: Plant, scores: Map<String, Int>, profile: Map<String, String>,
                   groups: Map<String, String>, done: () -> Unit) =
        perform(done) { repository.saveTraits(plant.id, plant.category, scores, profile, groups) }
    // The plant's own records (logs, ratings, single-plant care) go with it; category and garden care stay.
    fun delete(plant: Plant, done: () -> Unit) = perform(done) { repository.db.withTransaction {
        // The transaction removes the plant's entries and the plant together; the filter loads
        // every entry and matches on plantId.
        repository.dao.entries().filter { it.plantId == plant.id }.forEach { repository.dao.delete(it) }; repository.dao.delete(plant) } }
    fun delete(entry: Entry, done: () -> Unit) = perform(done) { repository.deleteEntry(entry) }
    fun renameGarden(name: String, done: () -> Unit) = perform(done) { renameGardenBlock(name) }
    fun setGardenView(mode: String) = perform { repository.dao.save(Preference("gardenViewMode", mode)) }
    fun importPhotos(uris: List<Uri>, done: (List<String>) -> Unit, removeCameraSource: Boolean = false) {
        val result = ArrayList<String>()
        // The block fills result on the IO dispatcher; done receives it only after the block has
        // finished.
        perform({ done(result) }) { importPhotosBlock(uris, result, removeCameraSource) }
    }
    fun setPreference(key: String, value: String, done: () -> Unit = {}) {
        perform(done) { repository.dao.save(Preference(key, value)) }
    }
    fun saveWish(row: JsonObject?, id: String?, done: () -> Unit) {
        perform(done) { repository.saveWish(row, id) }
    }
    fun buyWish(id: String, plant: Plant, done: () -> Unit) {
        perform(done) { repository.buyWish(id, plant) }
    }
    fun savePropagation(plantId: String, row: JsonObject?, id: String?, done: () -> Unit) {
        perform(done) { repository.savePropagation(plantId, row, id) }
    }
    fun keepCutting(motherId: String, container: String?, location: String?,
                    day: Long, note: String?, done: (Plant) -> Unit) {
        var child: Plant? = null
        // done is invoked only when the block produced a child plant.
        perform({ child?.let(done) }) { child = keepCuttingBlock(motherId, container, location, day, note) }
    }
    fun moveCategory(from: String, to: String, done: () -> Unit) = perform(done) { repository.moveCategory(from, to) }
    fun purgeCategory(name: String, done: () -> Unit) = perform(done) { repository.purgeCategory(name) }
    fun orderCategories(names: List<String>?) = perform { repository.orderCategories(names) }
    fun categoryCover(name: String, file: String?, done: () -> Unit)= perform(done) { repository.setCategoryCover(name, file) }
    fun cover(plantId: String, file: String, done: () -> Unit) = perform(done) {
        // A missing plant throws, so the message reaches the error flow instead of saving
        // anything.
        val plant = repository.dao.plant(plantId) ?: throw IllegalStateException("植物已删除"); repository.dao.save(plant.copy(coverPhoto = file))
    }
    fun saveCare(entry: Entry, newContainer: String?, plantIds: List<String>, done: () -> Unit) {
        perform(done) {
            // Forecasts are used only when fetched within 3 * 60 * 60_000 ms, which is three
            // hours.
            val forecast = weather.value?.takeIf { now() - it.fetchedAt < 3 * 60 * 60_000 }
            // An entry counts as existing when any stored entry has the same id; edits are never
            // re-stamped or re-dated.
            val existing = repository.dao.entries().any { it.id == entry.id }
            // Only new entries dated today get the forecast stamp, joined to the note with "；"; a
            // null note leaves just the stamp.
            val stamped = if (!existing && forecast != null && GardenStatistics.day(entry.date) == LocalDate.now()) {
                entry.copy(note = listOfNotNull(entry.note, forecast.stamp).joinToString("；"))
            } else entry
            // New records use a fixed noon in the local zone of their day.
            val repaired = if (existing) stamped else stamped.copy(date = GardenStatistics
                .day(stamped.date).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
            // Both outcomes are written from the IO dispatcher; the confirmation text is set only
            // after saveCare returns.
            repository.saveCare(repaired, newContainer, plantIds); message.value = "照料已记录"
        }
    }
    fun importVideo(uri: Uri, done: (String) -> Unit) {
        var value: String? = null
        perform({ value?.let(done) }) { value = importVideoBlock(uri) }
    }
    fun saveLogBatch(entry: Entry, split: Boolean, done: () -> Unit) {
        perform(done) {
            // Same id check as saveCare: existing entries keep their stored date.
            val existing = repository.dao.entries().any { it.id == entry.id }
            val photos = strings(entry.photosRaw)
            val groups: SortedMap<Long, List<String>> = when {
                // One group is used when not splitting, when editing, or when there are no photos;
                // new entries still move to local noon.
                !split || existing || photos.isEmpty() ->
                    sortedMapOf((if (existing) entry.date else GardenStatistics.day(entry.date)
                        .atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()) to photos)
                else -> linkedMapOf<Long, MutableList<String>>().also { grouped ->
                    photos.forEach { photo ->
                        val shot = media.captureDate(photo)?.takeIf { it <= now() } ?: entry.date
                        // Example: photos shot at 08:00 and 19:00 on one day share a single noon
                        // key, a photo from the day before gets its own key, and toSortedMap
                        // orders the groups oldest first.
                        val day = Instant.ofEpochMilli(shot).atZone(ZoneId.systemDefault()).toLocalDate()
                        // Anchor split pictures to local noon of their capture day.
                        grouped.getOrPut(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()) { ArrayList() } += photo
                    }
                }.toSortedMap()
            }
            // The whole batch is written in one transaction, so a failure leaves none of its
            // groups saved.
            repository.db.withTransaction { saveLogBatchBlock(groups, entry) }
        }
    }
    fun discardCamera(uri: Uri) {
        // Only URIs from this app's own ".files" authority under /camera/ are deleted; any other
        // URI is left alone.
        if (uri.authority == "${getApplication<Application>().packageName}.files" &&
            uri.path?.startsWith("/camera/") == true) {
            // Runs on the caller's thread outside perform, so it is not blocked by busy, and any
            // failure is swallowed.
            runCatching { getApplication<Application>().contentResolver.delete(uri, null, null) }
        }
    }
    /**
     * The text returned by the backup service becomes the message; like other writes, the request
     * is dropped while busy.
     */
    fun export(uri: Uri) = perform { message.value = backup.export(uri) }
    fun importZip(uri: Uri) = perform { message.value = backup.importZip(uri) }
    fun importFolder(uri: Uri) = perform { message.value = backup.importFolder(uri) }
}
