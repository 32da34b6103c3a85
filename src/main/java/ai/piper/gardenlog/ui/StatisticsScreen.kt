/*
 * Builds one scrollable statistics screen from the full plant list and all entries. Each section
 * is a heading item followed by one lazy item per row, with the rows produced by GardenStatistics
 * or counted inline. Purchase channels, reputation, favorites and falling scores use every plant,
 * while the later sections use only living plants. Rows that carry a plant call open with that
 * plant when they are tapped.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.GardenStatistics
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.Vocabulary
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime

/**
 * Nothing here is remembered, so the filters, the statistics calls and the window start run again
 * on each recomposition, and the window moves with the clock.
 */
@Composable fun FullStatsScreen(plants: List<Plant>, entries: List<Entry>, open: (Plant) -> Unit) {
    // Plants whose status is in Vocabulary.folded are left out of care by category, recent logs,
    // growth activity and first bloom. Purchase channels still count every plant.
    val living = plants.filter { it.statusRaw !in Vocabulary.folded }
    // Start of the 30-day window used by the care and log sections
    val windowStart = ZonedDateTime.now().minusDays(30).toInstant().toEpochMilli()
    // Each forEach below adds one item per row inside the LazyColumn builder, so a section with no
    // rows shows only its heading.
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Statistics (Overview)
        item { SectionTitleItem(living, plants)(this) }
        // Purchase channels
        item {
            Text("购入渠道", fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        // Totals are passed through money before display, and the list keeps the order that
        // channels returns.
        GardenStatistics.channels(plants).forEach { (channel, total) ->
            item { StatLine(channel, money(total)) }
        }
        // Reputation
        item {
            Text("渠道口碑", fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        // For example, a score of 4.0 from 3 rated entries shows "4.0 · 3". Only the first
        // character of the channel is uppercased, so "online" becomes "Online".
        GardenStatistics.reputation(plants, entries).forEach { (channel, score, rated) ->
            item { StatLine(channel.replaceFirstChar { it.uppercase() }, "%.1f · $rated".format(score)) }
        }
        item {
            Text("表现最好", fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        // Only these rows and the plant rows further down are tappable.
        GardenStatistics.favorites(plants, entries).forEach { (p, s) ->
            item { StatLine(p.varietyName, "%.1f".format(s), Modifier.clickable { open(p) }) }
        }
        item {
            Text("评分下滑", fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        val fall = GardenStatistics.falling(plants, entries)
        // Only this section shows a placeholder when it is empty.
        if (fall.isEmpty()) {
            item { Text("暂无", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        fall.forEach { (p, drop) ->
            item { PlantDropItem(p, drop, open)(this) }
        }
        // Care Focus (last 30)
        item {
            Text("养护", fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        // Care types appear in Vocabulary.care order, and types with no entries are skipped. These
        // counts do not filter by plant, so care on folded plants still counts here. The window
        // bound is inclusive.
        Vocabulary.care.forEach { type ->
            val count = entries.count { it.kind == "care" && it.typeRaw == type && it.date >= windowStart }
            if (count > 0) {
                item { LastThirtyDaysItem(type, count)(this) }
            }
        }
        // Care by Category
        living.groupBy { it.category }.forEach { (cat, members) ->
            // Unlike Care Focus, this has no 30-day limit: each care type shows the days since its
            // latest entry for the category's living plants.
            item { CategoryCareItem(cat, members, entries)(this) }
        }
        // Recent Logs (last 30)
        item {
            Text("记录", fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        // The IDs are collected into a set so that the filter below makes a set lookup for each
        // entry.
        val ids = living.map { it.id }.toSet()
        val recent = entries.filter { it.kind == "log" && it.plantId in ids && it.date >= windowStart }
        item { LogCoverageItem(recent, living)(this) }
        // Growth Activity
        item {
            Text("生长动态", fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        GardenStatistics.stale(living, entries).forEach { (p, d) ->
            item { PlantDaysItem(p, d, open)(this) }
        }
        // Waiting for First Bloom
        item {
            Text("等待首花", fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        // Names are lowercased before sorting, so "aster" and "Aster" sort together regardless of
        // case.
        living.filter { it.awaitingFirstBloom }.sortedBy { it.varietyName.lowercase() }.forEach { p ->
            item { PlantAgeItem(p, open)(this) }
        }
    }
}

/**
 * The left text takes weight 1f and fills the leftover width, while the right value keeps its
 * natural width at the end of the row.
 */
@Composable internal fun StatLine(left: String, right: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so a clickable passed in covers the whole
    // row, padding included.
    Row(modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(left, modifier = Modifier.weight(1f), fontSize = 14.sp)
        Text(right, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
    }
}
