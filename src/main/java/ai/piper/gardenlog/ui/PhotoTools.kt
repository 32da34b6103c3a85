/*
 * Builds the photo screens: a swipeable viewer, a paged poster preview and a before-and-after
 * comparison, plus ShareImages, which draws posters to PNG files and hands files to other apps.
 * The viewer gives each page to PhotoViewerPageContent and shares or saves the file behind the
 * current page. PosterPage splits photos into groups of twenty and renders the current group off
 * the main thread through posterFile and ShareImages.poster. It then previews, shares or saves the
 * resulting file. ComparePage picks two dated photos of one plant and opens PosterPage with just
 * those two.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.MediaStore
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.now
import ai.piper.gardenlog.data.strings
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.text.TextUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Captions are paged 20 per poster, matching the current page
private suspend fun posterFile(
    context: Context,
    title: String,
    subtitle: String,
    pages: List<List<String>>,
    current: Int,
    media: MediaStore,
    signature: String,
    captions: List<String>,
): File =
    ShareImages.poster(context, title, subtitle, pages[current], media, signature, captions.drop(current * 20).take(20))

@Composable
fun PhotoViewerPage(
    names: List<String>,
    start: Int,
    media: MediaStore,
    dismiss: () -> Unit,
    setCover: ((String) -> Unit)? = null,
) {
    // With no names the function returns before drawing anything, so the pager below always has at
    // least one page.
    if (names.isEmpty()) return
    // The start index is clamped into range, so start 9 with 3 names opens on the last photo.
    val pager = rememberPagerState(start.coerceIn(names.indices)) { names.size }
    val context = LocalContext.current
    var error by remember { mutableStateOf<String?>(null) }
    // The save result arrives later, so the file copied is whichever page is current when the
    // document is created, and the suggested name is that photo's name; a null output stream
    // writes nothing, and any failure shows its message.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) runCatching {
            context.contentResolver.openOutputStream(uri)?.use { out ->
                FileInputStream(media.file(names[pager.currentPage])).use { it.copyTo(out) }
            }
        }.onFailure { error = it.message }
    }
    // The position is shown one-based, as 2 of 5 on the second page.
    CollectionPage(phrase("照片 %s / %s", "Photo %s / %s", "写真 %s / %s", pager.currentPage + 1, names.size), dismiss) {
        HorizontalPager(pager, Modifier.fillMaxWidth().height(430.dp)) { page ->
            PhotoViewerPageContent(names, media)(this, page)
        }
        Text("左右滑动切换 · 双击或双指缩放")
        Row(verticalAlignment = Alignment.Top) {
            // Any failure, such as no app able to take the share, is reported with the same fixed
            // message.
            TextButton({ runCatching { ShareImages.share(context, media.file(names[pager.currentPage]), "image/*") }.onFailure { error = "没有可用的分享应用" } }) { Text("分享") }
            TextButton({ save.launch(names[pager.currentPage]) }) { Text("保存到文件…") }
            // The cover button appears only when a setCover callback is given, and passes it the
            // current photo name.
            setCover?.let { TextButton({ it(names[pager.currentPage]) }) { Text("设为封面") } }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun PosterPage(
    title: String,
    subtitle: String,
    photos: List<String>,
    media: MediaStore,
    signature: String,
    captions: List<String> = emptyList(),
    dismiss: () -> Unit,
) {
    // The page index survives recreation and may point past the end if the photo list shrinks,
    // which is why it is clamped below.
    var page by rememberSaveable { mutableIntStateOf(0) }
    // Twenty photos per poster page; an empty list still yields one page.
    val pages = photos.chunked(20).ifEmpty { listOf(emptyList()) }
    // 45 photos give chunks of 20, 20 and 5, so indices run 0 to 2 and a saved page of 5 is read
    // as 2.
    val current = page.coerceIn(pages.indices)
    val context = LocalContext.current
    var poster by remember { mutableStateOf<File?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Rendering reruns whenever the title, photo list, signature or page changes; the old file is
    // dropped first so no stale preview shows, and drawing and writing happen on the IO
    // dispatcher.
    LaunchedEffect(title, photos, signature, current) {
        poster = null
        runCatching { withContext(Dispatchers.IO) { posterFile(context, title, subtitle, pages, current, media, signature, captions) } }
            .onSuccess { poster = it }.onFailure { error = "生成图片失败：${it.message}" }
    }
    // Copies the already rendered poster file into the chosen document; if no poster exists yet,
    // nothing is written.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        if (uri != null) runCatching { context.contentResolver.openOutputStream(uri)?.use { out -> poster?.let { FileInputStream(it).use { input -> input.copyTo(out) } } } }
            .onFailure { error = it.message }
    }
    CollectionPage("分享海报", dismiss) {
        // Paging controls appear only with more than one page and wrap around: going back from the
        // first of three pages lands on the third.
        if (pages.size > 1) Row(verticalAlignment = Alignment.Top) {
            TextButton({ page = (current - 1 + pages.size) % pages.size }) { Text("上一页") }
            Text("${current + 1} / ${pages.size}")
            TextButton({ page = (current + 1) % pages.size }) { Text("下一页") }
        }
        // The spinner stays until either a poster file or an error exists.
        if (poster == null && error == null) CircularProgressIndicator()
        poster?.let { value ->
            AsyncImage(value, "海报预览", Modifier.fillMaxWidth().height(500.dp))
            Row(verticalAlignment = Alignment.Top) {
                Button({ runCatching { ShareImages.share(context, value, "image/png") }.onFailure { error = "没有可用的分享应用" } }) { Text("分享") }
                // The suggested file name carries the current date as formatted by inputDate.
                TextButton({ save.launch("Sprig-${inputDate(now())}.png") }) { Text("保存图片") }
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun ComparePage(plant: Plant, entries: List<Entry>, media: MediaStore, signature: String, dismiss: () -> Unit) {
    // Collects every photo of this plant's log entries, oldest entry first, each paired with its
    // entry's date so both halves can be labelled.
    val photos = entries.filter { it.plantId == plant.id && it.kind == "log" }.sortedBy { it.date }.flatMap { entry -> strings(entry.photosRaw).map { it to entry.date } }
    var first by rememberSaveable { mutableIntStateOf(0) }
    // The second picture starts at the newest photo; for an empty list coerceAtLeast keeps it at 0
    // instead of -1.
    var second by rememberSaveable { mutableIntStateOf((photos.size - 1).coerceAtLeast(0)) }
    var share by remember { mutableStateOf(false) }
    CollectionPage("前后对比", dismiss) {
        if (photos.size < 2) Text("至少记录两张照片后可以对比。")
        else {
            // The flag tells each pair of buttons which index it moves; both wrap, so with 4
            // photos going back from 0 gives 3.
            listOf(first to true, second to false).forEach { (index, top) ->
                Text(displayDate(photos[index].second))
                Photo(photos[index].first, media, Modifier.fillMaxWidth().height(220.dp))
                Row(verticalAlignment = Alignment.Top) {
                    TextButton({ if (top) first = (first - 1 + photos.size) % photos.size else second = (second - 1 + photos.size) % photos.size }) { Text("上一张") }
                    TextButton({ if (top) first = (first + 1) % photos.size else second = (second + 1) % photos.size }) { Text("下一张") }
                }
            }
            Button({ share = true }) { Text("制作海报") }
        }
    }
    // The poster gets the plant's variety name, a from-to date subtitle and only the two chosen
    // photos, with no captions; closing it just clears the flag.
    if (share && photos.size >= 2) PosterPage(plant.varietyName, "${displayDate(photos[first].second)} → ${displayDate(photos[second].second)}", listOf(photos[first].first, photos[second].first), media, signature) { share = false }
}

object ShareImages {
    // A 1080-wide PNG: title and subtitle, the photos in square cells with their captions, then
    // the signature. Written under cache/share/, the folder the FileProvider serves.
    fun poster(context: Context, title: String, subtitle: String, photoNames: List<String>, media: MediaStore, signature: String, captions: List<String>): File {
        val width = 1080
        // One to three columns: a single photo gets one column, two get two, and three or more use
        // three.
        val columns = photoNames.size.coerceIn(1, 3)
        // Margins of 48 on each side and 24 between cells: three columns give (1080 - 96 - 48) / 3
        // = 312 pixels per cell, two give 480, one gives 984.
        val cell = (width - 96 - (columns - 1) * 24) / columns
        // Each row adds space below the cell, 80 pixels when captions are drawn and 24 otherwise.
        val row = cell + if (captions.isEmpty()) 24 else 80
        // Header of 280, rounded-up row count times row height, footer of 120: two uncaptioned
        // photos give 280 + 504 + 120 = 904, and no photos give 400.
        val height = 280 + (photoNames.size + columns - 1) / columns * row + 120
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(0xFFF7F6F0.toInt())
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = INK.toArgb(); textSize = 64f; isFakeBoldText = true }
        // Title and subtitle are cut with an ellipsis to fit the 984-pixel text width.
        canvas.drawText(TextUtils.ellipsize(title, paint, width - 96f, TextUtils.TruncateAt.END).toString(), 48f, 130f, paint)
        paint.apply { color = INK2.toArgb(); textSize = 36f; isFakeBoldText = false }
        canvas.drawText(TextUtils.ellipsize(subtitle, paint, width - 96f, TextUtils.TruncateAt.END).toString(), 48f, 200f, paint)
        // This smaller size serves both the captions and the signature.
        paint.textSize = 30f
        photoNames.forEachIndexed { index, name ->
            val left = 48 + index % columns * (cell + 24)
            val top = 260 + index / columns * row
            // A photo that cannot be decoded leaves its cell blank but still gets its caption.
            decode(media.file(name), cell)?.let { photo ->
                // Centre-cropped to a square cell.
                val side = minOf(photo.width, photo.height)
                // A 4000 by 3000 photo gives side 3000 and source rectangle 500, 0, 3500, 3000.
                val source = Rect((photo.width - side) / 2, (photo.height - side) / 2, (photo.width + side) / 2, (photo.height + side) / 2)
                canvas.drawBitmap(photo, source, Rect(left, top, left + cell, top + cell), paint)
                // Each decoded photo is freed right after drawing, so only one is held at a time
                // alongside the poster.
                photo.recycle()
            }
            // Captions match photos by index; missing ones are skipped, and each is ellipsized to
            // the cell width with its baseline 44 pixels below the cell.
            captions.getOrNull(index)?.let { canvas.drawText(TextUtils.ellipsize(it, paint, cell.toFloat(), TextUtils.TruncateAt.END).toString(), left.toFloat(), top + cell + 44f, paint) }
        }
        // The signature is drawn unshortened, 60 pixels above the bottom edge.
        canvas.drawText(signature, 48f, height - 60f, paint)
        // The timestamp gives each render its own file name.
        val file = File(context.cacheDir, "share/poster-${System.currentTimeMillis()}.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The bitmap is released once the PNG is on disk; only the file is returned.
        bitmap.recycle()
        return file
    }

    // Decoded at the largest power-of-two step that still covers size pixels on the short side.
    private fun decode(file: File, size: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass reads only the dimensions, without allocating pixels.
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        // For a 4000 by 3000 file and size 312: 1500, 750 and 375 still reach 312 but 187 does
        // not, so sample is 8 and the decode is about 500 by 375.
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) sample *= 2
        // A file that cannot be decoded makes this return null.
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    fun share(context: Context, file: File, mime: String) {
        // The content URI uses the package name plus .files as its authority, so the FileProvider
        // must be registered under that name.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        // The read grant lets the receiving app open the content URI.
        val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Starting an activity from a non-Activity context needs the new-task flag; if no app can
        // handle the chooser the call throws, which the callers catch.
        context.startActivity(Intent.createChooser(send, null).apply { if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }
}
