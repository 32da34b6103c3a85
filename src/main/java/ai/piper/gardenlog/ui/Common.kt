/*
 * Shared building blocks for the Compose screens: theme colors, a photo view backed by MediaStore,
 * text fields and choice chips, a full-screen editor frame, photo import buttons and date helpers.
 * PhotoActions hands picked or captured image Uris to GardenViewModel.importPhotos and reports the
 * stored names back through onImported. The date helpers all convert times to days through
 * GardenStatistics.day. Typed input goes through one strict formatter, so inputDate and parseDate
 * agree on the YYYY-MM-DD form.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.GardenViewModel
import ai.piper.gardenlog.data.GardenStatistics
import ai.piper.gardenlog.data.MediaStore
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

val INK = Color(0xFF1F2A1F)
val INK2 = Color(0xFF5D675D)
val DANGER = Color(0xFFB3261E)

/**
 * A row of a lazy list drawn by an object that holds its own data.
 */
interface ComposableItem<T> {
    @Composable
    operator fun invoke(item: T)
}

/**
 * An extension on String compiles to the same JVM signature as a function that takes a String.
 * JvmName gives this extension a separate JVM name.
 */
@Composable
@JvmName("localizedText")
fun String.localized(): String = localized(this)

// A stored photo from the media folder; a missing name shows a plain placeholder.
@Composable
fun Photo(name: String?, media: MediaStore, modifier: Modifier = Modifier) {
    // A null name draws only an image icon on the surfaceVariant background. Whatever size the
    // caller's modifier sets applies to both branches.
    if (name == null) Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        Icon(Icons.Default.Image, null, tint = INK2)
    } else AsyncImage(media.file(name), null, modifier, contentScale = ContentScale.Crop)
}

@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit, singleLine: Boolean) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = singleLine)
}

// A separate overload rather than a default, so callers may pass onChange as a trailing lambda.
@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit) = Field(label, value, onChange, true)

@Composable
fun ChoiceRow(options: List<String>, selected: String?, onSelect: (String) -> Unit) {
    // The chips scroll sideways, so a long option list stays on one line instead of wrapping.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A selected value that matches no option, or null, leaves every chip unselected.
        options.forEach { option -> FilterChip(option == selected, { onSelect(option) }, label = { Text(option) }) }
    }
}

@Composable
fun ContainerField(value: String, onChange: (String) -> Unit) = Field("盆器", value, onChange)

@Composable
fun SectionTitle(title: String, subtitle: String? = null) {
    Column(Modifier.padding(top = 8.dp)) {
        Text(title, color = INK, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        subtitle?.let { Text(it, color = INK2, fontSize = 12.sp) }
    }
}

// A full-screen editor: close on the left, save on the right, the fields scroll between.
@Composable
fun EditorFrame(title: String, busy: Boolean, dismiss: () -> Unit, save: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog take the full screen width instead of the
    // platform's narrow dialog width.
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(topBar = {
            TopAppBar(title = { Text(title) }, navigationIcon = { IconButton(dismiss) { Icon(Icons.Default.Close, "关闭") } },
                actions = { TextButton(save, enabled = !busy) { Text("保存") } })
        }) {
            // padding(it) keeps the fields below the top bar. The 16 dp padding comes after
            // verticalScroll, so it scrolls along with the content.
            Column(Modifier.padding(it).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
        }
    }
}

// Gallery and camera buttons; onImported gets the names of the photos copied into the media folder.
@Composable
fun PhotoActions(vm: GardenViewModel, busy: Boolean, onImported: (List<String>) -> Unit) {
    // Cancelling the picker yields an empty list, and in that case nothing is imported.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) vm.importPhotos(uris, onImported)
    }
    // The camera target is kept as a String in rememberSaveable, so it survives the activity being
    // recreated while the camera is open.
    val pending = rememberSaveable { mutableStateOf<String?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = pending.value?.let(Uri::parse) ?: return@rememberLauncherForActivityResult
        // Cleared before importing, so a second result for the same shot finds nothing to act on.
        pending.value = null
        // A failed or cancelled shot hands its target to discardCamera. A successful one is
        // imported and its source is removed.
        if (ok) vm.importPhotos(listOf(uri), onImported, removeCameraSource = true) else vm.discardCamera(uri)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({ gallery.launch("image/*") }, enabled = !busy) { Text("从相册添加") }
        // pending is set before the launch, so the result callback can find the target Uri.
        OutlinedButton({ vm.media.cameraUri().let { pending.value = it.toString(); camera.launch(it) } }, enabled = !busy) { Text("拍照") }
    }
}

/**
 * Display formats: full as yyyy.MM.dd, short as MM.dd.
 */
private val DISPLAY = DateTimeFormatter.ofPattern("yyyy.MM.dd")
private val SHORT = DateTimeFormatter.ofPattern("MM.dd")
// Strict: an impossible day such as 2026-02-30 is refused rather than moved to the month's end.
private val INPUT = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)

fun displayDate(time: Long): String = DISPLAY.format(GardenStatistics.day(time))

fun shortDate(time: Long): String = SHORT.format(GardenStatistics.day(time))

/**
 * Formats with the same strict pattern that parseDate reads, so its output parses back to the same
 * day.
 */
fun inputDate(time: Long): String = INPUT.format(GardenStatistics.day(time))

// A YYYY-MM-DD date becomes local noon of that day.
fun parseDate(value: String): Long = runCatching { LocalDate.parse(value.trim(), INPUT) }
    .getOrElse { throw IllegalArgumentException("日期请按 YYYY-MM-DD 填写") }
    .atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
