/*
 * Calls GardenViewModel's save methods directly, without any UI, and reads the results back
 * through the DAO. run hands each save a completion callback and pumps Robolectric's main looper
 * until the callback fires, an error appears, or ten seconds pass. photo writes a real JPEG into
 * the view model's media folder, with an optional EXIF capture day that the log split reads.
 */
package ai.piper.gardenlog

import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.GardenWeather
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.gson
import ai.piper.gardenlog.data.now
import ai.piper.gardenlog.data.strings
import android.graphics.Bitmap
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// The view model's own rules behind the log and care editors.
@RunWith(AndroidJUnit4::class)
class ViewModelRulesTest {
    private val app = ApplicationProvider.getApplicationContext<SprigApplication>()
    private val vm = GardenViewModel(app)
    private val dao = app.repository.dao
    /**
     * Saved while each test instance is constructed, so every test starts with this plant stored.
     */
    private val rose = Plant(varietyName = "朱丽叶").also { runBlocking { dao.save(it) } }

    private fun run(action: (() -> Unit) -> Unit) {
        var done = false
        action { done = true }
        val deadline = System.currentTimeMillis() + 10_000
        // Idling the main looper runs the posted work that completes the save and sets the
        // callback or the error value.
        while (!done && vm.error.value == null && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(null, vm.error.value)
    }

    /**
     * The file is named after the capture day, or none.jpg when there is none; the EXIF
     * DateTimeOriginal is set to that day at 08:30.
     */
    private fun photo(shot: String?) = vm.media.file("${shot ?: "none"}.jpg").also { file ->
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shot?.let { ExifInterface(file.path).apply { setAttribute("DateTimeOriginal", "$it 08:30:00"); saveAttributes() } }
    }.name

    @Test fun aLogSplitsByCaptureDayAndOnlyTheFirstDayKeepsItsIdAndVideo() {
        // Two photos taken on different May days and one with no capture time.
        val photos = listOf(photo("2024:05:02"), photo("2024:05:01"), photo(null))
        val entry = Entry(plantId = rose.id, date = LocalDate.of(2024, 6, 1).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            photosRaw = gson.toJson(photos), videoFileName = "clip.mp4")
        run { vm.saveLogBatch(entry, true, it) }
        val saved = runBlocking { dao.entries() }.sortedBy { it.date }
        val noon = { day: Int, month: Int -> LocalDate.of(2024, month, day).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        // Each May photo gets its own entry at noon of its capture day. The photo without a
        // capture time stays on the entry's own day, 1 June, also at noon. Sorted by date this
        // gives 1 May, 2 May, 1 June.
        assertEquals(listOf(noon(1, 5), noon(2, 5), noon(1, 6)), saved.map { it.date })
        assertEquals(listOf(listOf("2024:05:01.jpg"), listOf("2024:05:02.jpg"), listOf("none.jpg")), saved.map { strings(it.photosRaw) })
        // The earliest split, 1 May, keeps the original id and the video; the later ones get no
        // video.
        assertEquals(listOf(entry.id, "clip.mp4"), listOf(saved[0].id, saved[0].videoFileName))
        assertEquals(listOf(null, null), saved.drop(1).map { it.videoFileName })
    }

    @Test fun aNewCareRecordOfTodayGetsTheForecastStampAndAnEditDoesNot() {
        // A forecast timed now at 21.6 degrees, which the note stamp is expected to round to 22°.
        vm.weather.value = GardenWeather(now(), 21.6, 0, emptyList(), emptyList(), "UTC")
        val care = Entry(kind = "care", plantId = rose.id, typeRaw = "浇水", note = "透水")
        run { vm.saveCare(care, null, emptyList(), it) }
        assertEquals("透水；☀️ 22°", runBlocking { dao.entries() }.single().note)
        // Saving the same id again is an edit, so the note is kept exactly as given, with no stamp
        // added.
        run { vm.saveCare(care.copy(note = "少浇"), null, emptyList(), it) }
        assertEquals("少浇", runBlocking { dao.entries() }.single().note)
        assertEquals("照料已记录", vm.message.value)
    }
}
