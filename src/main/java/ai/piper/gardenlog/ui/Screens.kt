/*
 * Renders the garden activity timeline. ActivityScreen merges the stored entries with milestones
 * that plantMilestones generates for each plant, sorts them newest first and groups them under day
 * headers. Arrival and propagation milestones become SystemCards that open their plant; every
 * other entry becomes an EntryCard with an edit and delete menu. Each EntryCard builds its heading
 * from the entry's kind and shows the note, a video launcher, photo thumbnails and a full-screen
 * photo viewer. The menu and viewer state is local to each card, while edit, delete and
 * openMilestone are handed up to the caller.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.MediaStore
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.plantMilestones
import ai.piper.gardenlog.data.strings
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider

/**
 * The callbacks receive the entry or plant behind the tapped card, so the caller decides what
 * editing, deleting or opening means.
 */
@Composable
fun ActivityScreen(
    plants: List<Plant>,
    entries: List<Entry>,
    media: MediaStore,
    edit: (Entry) -> Unit,
    delete: (Entry) -> Unit,
    openMilestone: (Plant, Boolean) -> Unit
) {
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            // rememberSaveable keeps the dismissal when the banner item scrolls off or the screen
            // is recreated. Nothing writes it to storage, so the banner returns once that saved
            // state is gone.
            var dismissed by rememberSaveable { mutableStateOf(false) }
            if (!dismissed) {
                Surface(shape = RoundedCornerShape(8.dp), color = INK) {
                    Row(Modifier.padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("第一次使用？点 + 开始记录", color = Color.White, modifier = Modifier.weight(1f), fontSize = 13.sp)
                        TextButton(onClick = { dismissed = true }) { Text("好", color = Color.White) }
                    }
                }
            }
        }
        // Only real entries are checked, so a garden with plants but no entries shows this hint
        // above its milestone cards.
        if (entries.isEmpty()) {
            item { EmptyHint() }
        }
        // Real entries and generated plant milestones, newest first, grouped by day
        val allEntries = (entries + plants.flatMap { plantMilestones(it) }).sortedByDescending { it.date }
        // groupBy keeps keys in the order they first appear. Because the list is already sorted,
        // days come out newest first and each day's entries stay newest first.
        val grouped = allEntries.groupBy { e -> displayDate(e.date) }
        for ((day, dayEntries) in grouped) {
            item {
                Text(day, color = INK2, fontSize = 12.sp)
            }
            // LazyColumn rejects duplicate keys, so ids must be unique across real entries and
            // generated milestones together.
            items(dayEntries, key = { it.id }) { entry ->
                val plant = plants.firstOrNull { it.id == entry.plantId }
                if (entry.kind in setOf("arrival", "propagation")) {
                    SystemCard(plant, entry.kind) {
                        // A milestone whose plant is gone does nothing on tap; the flag is true
                        // only for "arrival".
                        plant?.let { openMilestone(it, entry.kind == "arrival") }
                    }
                } else {
                    // When the entry's plant no longer exists, the name is null and the card shows
                    // only the date line.
                    EntryCard(entry, plant?.varietyName, media, { edit(entry) }, { delete(entry) })
                }
            }
        }
    }
}

@Composable
private fun EmptyHint() = Text("还没有记录，点 + 写下第一条。", color = INK2, fontSize = 13.sp)

// A generated milestone: the plant's arrival or a propagation round. Tapping opens the plant.
@Composable
private fun SystemCard(plant: Plant?, kind: String, onClick: () -> Unit) = Card(
    onClick = onClick,
    shape = RoundedCornerShape(10.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
) {
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Any kind other than "arrival" is labelled as propagation.
        Text(if (kind == "arrival") "入园" else "扦插", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
        plant?.let { Text(it.varietyName, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
fun EntryCard(entry: Entry, plantName: String?, media: MediaStore, edit: () -> Unit, delete: () -> Unit, showDate: Boolean = true) {
    // Plain remember, so an open menu closes when the card is recreated.
    var menu by remember { mutableStateOf(false) }
    Card(
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Example: a rating with stars = 3 gives "★★★  表现评分", and null stars gives
                    // only the label. A care entry with scope "大类" shows its category and type.
                    // Any other scope leaves a leading space that trim removes, so a null type
                    // yields an empty heading. Other kinds join their tags with " · " and fall
                    // back to "生长记录" when blank.
                    Text(
                        when (entry.kind) {
                            "rating" -> "★".repeat(entry.stars ?: 0) + "  表现评分"
                            "care" -> "${if (entry.scopeRaw == "大类") entry.category else if (entry.scopeRaw == "全园") "全园" else ""} ${entry.typeRaw ?: ""}".trim()
                            "propagation" -> "扦插"
                            "arrival" -> "入园"
                            else -> strings(entry.tagsRaw).joinToString(" · ").ifBlank { "生长记录" }
                        },
                        color = MaterialTheme.colorScheme.primary, fontSize = 13.sp
                    )
                    // With plantName null and showDate false, the whole subtitle line is skipped
                    // rather than drawn empty.
                    if (showDate || plantName != null) Text(listOfNotNull(plantName, if (showDate) displayDate(entry.date) else null).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                }
                Box {
                    // The tag includes the entry id so UI tests can reach one card's menu among
                    // many.
                    IconButton(onClick = { menu = true }, modifier = Modifier.testTag("entry-menu-${entry.id}")) { Text("⋯", fontSize = 20.sp, color = INK2) }
                    DropdownMenu(menu, { menu = false }) {
                        DropdownMenuItem(text = { Text("编辑") }, onClick = { menu = false; edit() })
                        DropdownMenuItem(text = { Text("删除", color = DANGER) }, onClick = { menu = false; delete() })
                    }
                }
            }
            // Notes that are null, empty or whitespace only are hidden.
            entry.note?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 13.sp) }
            val photos = strings(entry.photosRaw)
            entry.videoFileName?.let { name ->
                val ctx = LocalContext.current
                TextButton(onClick = {
                    try {
                        // The authority must match a FileProvider declared for the app.
                        // getUriForFile throws if the file lies outside that provider's paths, and
                        // the catch turns that into the same toast as a missing player.
                        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", media.file(name))
                        // The read grant lets the external player open the content URI without
                        // storage permission.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    } catch (_: Throwable) {
                        Toast.makeText(ctx, "没有可用的视频播放器", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("▶ 播放视频") }
            }
            if (photos.isNotEmpty()) {
                // Holds the tapped photo name; null means the viewer is closed.
                var open by remember { mutableStateOf<String?>(null) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only three thumbnails are shown. weight(1f) splits the row evenly, so one
                    // photo fills the width and three take a third each.
                    photos.take(3).forEach { p ->
                        Photo(p, media, Modifier.weight(1f).height(120.dp).clickable { open = p })
                    }
                }
                // Shown only past three photos. With 5 photos, the total 5 is passed for the %s
                // slot.
                if (photos.size > 3) Text(
                    phrase("共 %s 张照片 · 点开左右滑动", "%s photos · Tap and swipe", "写真%s枚 · タップしてスワイプ", photos.size),
                    style = MaterialTheme.typography.bodySmall
                )
                // The viewer gets the full list and starts at the tapped photo's first index, so
                // hidden photos are reached by swiping. Its dismiss callback resets open to close
                // it.
                open?.let { PhotoViewerPage(photos, photos.indexOf(it), media, { open = null }) }
            }
        }
    }
}
