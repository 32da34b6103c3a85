/*
 * Builds the plant detail page. It merges the plant's own entries with milestones derived from the
 * plant, sorts them newest first, and shows them in one lazy column: a header, actions, add
 * buttons, an optional look-back card, mode tabs, and then either a photo grid or day-grouped
 * records. The mode string picks the view. In "成长" only arrival, log and repotting care rows are
 * shown, oldest first, and a rating trend is added. The full-screen photo viewer and the rating
 * history page draw over the list. They are driven by state holders passed to child composables,
 * which open them by setting that state.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.GardenPresentation
import ai.piper.gardenlog.data.GardenStatistics
import ai.piper.gardenlog.data.MediaStore
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.plantMilestones
import ai.piper.gardenlog.data.strings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
fun PlantScreen(plant: Plant, entries: List<Entry>, media: MediaStore, prefs: Map<String, String>, editTraits: () -> Unit, add: (String) -> Unit, edit: (Entry) -> Unit, delete: (Entry) -> Unit, back: () -> Unit, editPlant: () -> Unit, deletePlant: () -> Unit, setCover: (String) -> Unit) {
    // Keyed on plant.id, so opening another plant resets the view to "台账". The mode survives
    // configuration changes because it is saveable.
    val modeState = rememberSaveable(plant.id) { mutableStateOf("台账") }
    val mode by modeState
    val ratingHistoryState = rememberSaveable { mutableStateOf(false) }
    var ratingHistory by ratingHistoryState
    // Plain remember, so an open menu or photo viewer is dropped when the activity is recreated,
    // unlike the saveable states above.
    val menuState = remember { mutableStateOf(false) }
    val fullPhotoState = remember { mutableStateOf<String?>(null) }
    var fullPhoto by fullPhotoState
    // The sort is stable, so entries and milestones with equal dates keep the order of this
    // concatenation.
    val all = (entries.filter { it.belongsTo(plant) } + plantMilestones(plant)).sortedByDescending { it.date }
    // The "成长" view reads oldest first. The other views stay newest first and hide arrival rows.
    val history = if (mode == "成长") all.filter { it.kind == "arrival" || it.kind == "log" || (it.kind == "care" && it.typeRaw == "换盆") }.sortedBy { it.date } else all.filter { it.kind != "arrival" }
    // Taken from all rather than history, so the earliest log tagged "盛放" is the first bloom in
    // every mode. It is null when no log has that tag.
    val firstBloom = all.filter { it.kind == "log" && strings(it.tagsRaw).contains("盛放") }.minByOrNull { it.date }?.id
    // all is newest first and distinctBy keeps the first match. So a photo name attached to
    // several items is dated by its newest item.
    val photos = all.filter { it.kind == "log" || it.kind == "propagation" || it.kind == "arrival" }.flatMap { item -> strings(item.photosRaw).map { it to item.date } }.distinctBy { it.first }
    val rating = GardenPresentation.average(plant, entries)
    LazyColumn(Modifier.fillMaxSize().testTag("plant-timeline"), contentPadding = PaddingValues(bottom = 24.dp)) {
        // Choosing an item closes the ⋮ menu before its action runs.
        item { PlantHeader(plant, media, add, rating, ratingHistoryState, back, menuState, { menuState.value = false; editTraits() }, { menuState.value = false; editPlant() }, { menuState.value = false; deletePlant() })(this) }
        item { PlantActions(plant, add, ratingHistoryState, prefs, editTraits)(this) }
        item { PlantAddMenu(add) }
        // The look-back card appears only when lookBack returns non-null for this plant's items.
        GardenStatistics.lookBack(all)?.let { lookBack -> item { LookBackCard(lookBack, fullPhotoState, media).invoke(this) } }
        item { ModeTabs(modeState).invoke(this) }
        if (mode == "照片") {
            if (photos.isEmpty()) item { EmptyCard("还没有照片记录", "添加一张照片，这株植物的时间线就不再只有文字。", "plant-empty-photos") }
            // Rows of three. For example, 7 photos give rows of 3, 3 and 1, and PlantPhotoRow pads
            // the last one.
            items(photos.chunked(3)) { row -> PlantPhotoRow(row, media, fullPhotoState) }
        } else {
            // Ratings oldest first, and entries without stars are dropped. Two points are needed
            // because the sparkline spaces points by size - 1.
            val ratings = all.filter { it.kind == "rating" }.sortedBy { it.date }.mapNotNull { it.stars }
            if (mode == "成长" && ratings.size >= 2) item { RatingTrend(ratings) }
            if (history.isEmpty()) item { EmptyCard("这里还没有记录", "点“记录”，从这株植物的第一瓶水、第一张照片或第一份名字开始。", "plant-empty-records") }
            // groupBy keeps first-seen order, so days follow the order of history. Each day's date
            // string is a unique list key.
            val groups = history.groupBy { GardenStatistics.day(it.date) }.toList()
            items(groups, key = { it.first.toString() }) { DayGroup(it, firstBloom, media, add, editPlant, edit, delete, mode) }
        }
    }
    fullPhoto?.let { selected ->
        val ordered = photos.map { it.first }
        // If the selected name is no longer among the photos, indexOf gives -1 and the viewer
        // starts at the first photo.
        PhotoViewerPage(ordered, ordered.indexOf(selected).coerceAtLeast(0), media, { fullPhoto = null }, setCover)
    }
    if (ratingHistory) CollectionPage("评分历史", { ratingHistory = false }) {
        val ratings = all.filter { it.kind == "rating" }.sortedByDescending { it.date }
        Text(rating?.let { phrase("近 5 次均分 · %.1f / 5", "Latest 5 average · %.1f / 5", "直近5回の平均 · %.1f / 5", it) } ?: "还没有评分")
        // ratings is newest first, so asReversed feeds the sparkline oldest first. It is drawn
        // only when at least two ratings have stars.
        ratings.asReversed().mapNotNull { it.stars }.takeIf { it.size >= 2 }?.let { RatingSparkline(it) }
        // Each callback closes the history page before the editor or the delete runs, so the
        // change is not hidden behind it.
        ratings.forEach { EntryCard(it, null, media, { ratingHistory = false; edit(it) }, { ratingHistory = false; delete(it) }) }
    }
}

@Composable
internal fun InfoItem(label: String, value: String, modifier: Modifier = Modifier) { Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) { Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 14.sp); Text(value, fontSize = 13.sp, lineHeight = 18.sp) } }

@Composable
private fun RatingSparkline(values: List<Int>) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(Modifier.fillMaxWidth().height(80.dp).padding(12.dp)) {
        val path = Path()
        values.forEachIndexed { index, value ->
            val x = index * size.width / (values.size - 1)
            // 1 star sits at the bottom, 5 stars at the top
            val y = size.height * (1f - (value - 1) / 4f)
            // The first value starts the path and each later value extends it.
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = 2.dp.toPx()))
    }
}

// The plant page's ways to add a record; each names the kind that PlantScreen's add opens.
@Composable
private fun PlantAddMenu(add: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ add("log") }) { Text("记录") }
        OutlinedButton({ add("rating") }) { Text("评分") }
        OutlinedButton({ add("care") }) { Text("养护") }
        OutlinedButton({ add("propagation") }) { Text("扦插") }
        OutlinedButton({ add("poster") }) { Text("海报") }
        OutlinedButton({ add("compare") }) { Text("对比") }
    }
}

@Composable
private fun EmptyCard(title: String, body: String, tag: String) {
    Card(Modifier.padding(16.dp).fillMaxWidth().testTag(tag), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(body, color = INK2, fontSize = 13.sp)
        }
    }
}

// Up to three photos with their dates; a short last row keeps the same cell width.
@Composable
private fun PlantPhotoRow(row: List<Pair<String, Long>>, media: MediaStore, fullPhoto: MutableState<String?>) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        row.forEach { (name, date) ->
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Photo(name, media, Modifier.fillMaxWidth().height(110.dp).clickable(onClick = OpenPhotoAction(name, fullPhoto)))
                Text(shortDate(date), color = INK2, fontSize = 11.sp)
            }
        }
        // Fills the missing cells with equal-weight spacers. For example, a row of one photo gets
        // two spacers, so the photo stays one third wide.
        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

// values are oldest first.
@Composable
private fun RatingTrend(values: List<Int>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // values.last() is the newest rating, because the list is oldest first.
        Text(phrase("评分走势 · 最近 %s 星", "Rating trend · latest %s stars", "評価の推移 · 最新 %s つ星", values.last()), color = INK2, fontSize = 12.sp)
        RatingSparkline(values)
    }
}

// One day of the timeline. Arrival and propagation rows are made from the plant itself, so they
// open the plant editor or the propagation page instead of being edited or deleted as entries.
@Composable
private fun DayGroup(group: Pair<LocalDate, List<Entry>>, firstBloom: String?, media: MediaStore, add: (String) -> Unit, editPlant: () -> Unit, edit: (Entry) -> Unit, delete: (Entry) -> Unit, mode: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every entry in the group shares the same day, so the first entry's date labels the whole
        // group.
        Text(displayDate(group.second.first().date), color = INK2, fontSize = 12.sp)
        group.second.forEach { entry ->
            if (entry.id == firstBloom) Text("首次盛放", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            // For derived rows, the same action replaces both the edit callback and the delete
            // callback. So tapping either opens the plant editor or the propagation flow, and no
            // entry is deleted.
            val open = when (entry.kind) { "arrival" -> editPlant; "propagation" -> { { add("propagation") } }; else -> null }
            EntryCard(entry, null, media, open ?: { edit(entry) }, open ?: { delete(entry) }, showDate = false)
        }
    }
}
