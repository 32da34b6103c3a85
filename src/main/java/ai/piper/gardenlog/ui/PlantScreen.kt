package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.GardenPresentation
import ai.piper.gardenlog.data.GardenStatistics
import ai.piper.gardenlog.data.MediaStore
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.plantMilestones
import ai.piper.gardenlog.data.strings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PlantScreen(plant: Plant, entries: List<Entry>, media: MediaStore, prefs: Map<String, String>, editTraits: () -> Unit, add: (String) -> Unit, edit: (Entry) -> Unit, delete: (Entry) -> Unit, back: () -> Unit, editPlant: () -> Unit, deletePlant: () -> Unit, setCover: (String) -> Unit) {
    // Keyed by plant.id, so opening a different plant resets the tab to "台账" instead of keeping
    // the previous plant's tab.
    var mode by rememberSaveable(plant.id) { mutableStateOf("台账") }
    var ratingHistory by rememberSaveable { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var fullPhoto by remember { mutableStateOf<String?>(null) }
    val all = (entries.filter { it.belongsTo(plant) } + plantMilestones(plant)).sortedByDescending { it.date }
    // "成长" shows only arrivals, logs and "换盆" care entries, oldest first; every other tab keeps
    // newest-first order and hides arrivals.
    val history = if (mode == "成长") all.filter { it.kind == "arrival" || it.kind == "log" || (it.kind == "care" && it.typeRaw == "换盆") }.sortedBy { it.date } else all.filter { it.kind != "arrival" }
    val firstBloom = all.filter { it.kind == "log" && strings(it.tagsRaw).contains("盛放") }.minByOrNull { it.date }?.id
    // Because all is newest-first, distinctBy keeps each photo's newest date when several entries
    // share one photo.
    val photos = all.filter { it.kind == "log" || it.kind == "propagation" || it.kind == "arrival" }.flatMap { item -> strings(item.photosRaw).map { it to item.date } }.distinctBy { it.first }
    val rating = GardenPresentation.average(plant, entries)
    LazyColumn(Modifier.fillMaxSize().testTag("plant-timeline"), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { PlantHeader(plant, media, add, rating, ratingHistory, { ratingHistory = it }, back, menu, { menu = it }, editTraits, editPlant, deletePlant) }
        item { PlantActions(plant, add, ratingHistory, { ratingHistory = it }, prefs, editTraits) }
        item { PlantAddMenu(add) }
        GardenStatistics.lookBack(all)?.let { lookBack -> item { LookBackCard(lookBack, media) { fullPhoto = it } } }
        item { ModeTabs(mode) { mode = it } }
        if (mode == "照片") {
            if (photos.isEmpty()) item { EmptyPharyngulaCard("还没有照片记录", "添加一张照片，这株植物的时间线就不再只有文字。", "plant-empty-photos") }
            items(photos.chunked(3)) { row -> PlantPhotoRow(row, media) { fullPhoto = it } }
        } else {
            // Ratings without stars are left out of the trend.
            val ratings = all.filter { it.kind == "rating" }.sortedBy { it.date }.mapNotNull { it.stars }
            if (mode == "成长" && ratings.size >= 2) item { RatingTrend(ratings) }
            if (history.isEmpty()) item { EmptyPharyngulaCard("这里还没有记录", "点“记录”，从这株植物的第一瓶水、第一张照片或第一份名字开始。", "plant-empty-records") }
            // groupBy keeps first-seen order, so day groups follow the order of history, and the
            // day's string form must be unique to serve as a list key.
            val groups = history.groupBy { GardenStatistics.day(it.date) }.toList()
            items(groups, key = { it.first.toString() }) { DayGroup(it, firstBloom, media, add, editPlant, edit, delete, mode) }
        }
    }
    fullPhoto?.let { selected ->
        val ordered = photos.map { it.first }
        // indexOf gives -1 if the selected photo is no longer listed, so the viewer falls back to
        // the first photo.
        PhotoViewerPage(ordered, ordered.indexOf(selected).coerceAtLeast(0), media, { fullPhoto = null }, setCover)
    }
    if (ratingHistory) CollectionPage("评分历史", { ratingHistory = false }) {
        val ratings = all.filter { it.kind == "rating" }.sortedByDescending { it.date }
        Text(rating?.let { phrase("近 5 次均分 · %.1f / 5", "Latest 5 average · %.1f / 5", "直近5回の平均 · %.1f / 5", it) } ?: "还没有评分")
        // Reversed so the sparkline runs from oldest to newest, left to right.
        if (ratings.size >= 2) RatingSparkline(ratings.asReversed().mapNotNull { it.stars })
        // The history page closes before edit or delete runs.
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
        // For example, with 3 values the x positions are 0, width/2 and width, and 3 stars lands
        // at half the height.
        values.forEachIndexed { index, value ->
            val x = index * size.width / (values.size - 1)
            // 1 star sits at the bottom, 5 stars at the top
            val y = size.height * (1f - (value - 1) / 4f)
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = 2.dp.toPx()))
    }
}
