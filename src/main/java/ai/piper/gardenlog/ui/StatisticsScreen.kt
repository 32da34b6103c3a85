package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.GardenStatistics
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.PlantTraits
import ai.piper.gardenlog.data.Vocabulary
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.util.Date
import java.util.Locale

@Composable fun FullStatsScreen(plants: List<Plant>, entries: List<Entry>, open: (Plant) -> Unit) {
    // Plants whose status is in Vocabulary.folded are left out of tags, care by category, recent
    // logs, growth activity and first bloom. Lifecycle, categories and growing conditions still
    // count every plant.
    val living = plants.filter { it.statusRaw !in Vocabulary.folded }
    // Start of the 30-day window used by the care and log sections
    val month = ZonedDateTime.now().minusDays(30).toInstant().toEpochMilli()
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Statistics (Overview)
        item {
            Column {
                Text(Txt.insights, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // Shown as living count over total, e.g. "7 / 10" when three plants are folded.
                StatLine(Txt.journaled, "${living.size} / ${plants.size}")
            }
        }
        item {
            StatLine(Txt.categories, "${plants.groupBy { it.category }.size}")
        }
        // Lifecycle by Category
        item {
            Text(Txt.lifecycleByCategory, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        // groupBy keeps categories in the order they first appear in the plants list.
        plants.groupBy { it.category }.forEach { (cat, ps) ->
            item {
                Column {
                    Text("${cat.replaceFirstChar { it.uppercase() }}  -  ${ps.size}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    ps.groupingBy { it.statusRaw }.eachCount().forEach { (s, n) ->
                        StatLine("      ${Vocabulary.statusLabel(cat, s)}", "$n")
                    }
                }
            }
        }
        // Tags Overview (per-category attribute identifiers)
        item {
            Text(Txt.attributesOverviewVODO, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        living.groupBy { it.category }.forEach { (cat, members) ->
            val vocab = PlantTraits.vocab(cat)
            // Only attributes with a fixed option list are tallied. Free-text attributes never
            // appear here.
            vocab.attributes.filter { it.options != null }.forEach { def ->
                val names = members.mapNotNull { PlantTraits.textMap(it.profileTagsRaw)[def.name] }
                val counts = names.groupingBy { it }.eachCount()
                // A category with none of this attribute recorded gets no item.
                if (counts.isNotEmpty()) {
                    item {
                        Column {
                            Text("$cat - ${def.name}", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                            // Values are listed by descending count. The sort is stable, so ties
                            // keep the order in which they were first found among the members.
                            counts.toList().sortedByDescending { it.second }.forEach { (id, n) ->
                                val label = def.options?.firstOrNull { it.id == id }?.label ?: id
                                StatLine("      $label", "$n")
                            }
                        }
                    }
                }
            }
        }
        // Growing Conditions (channels)
        item {
            Text(Txt.growingConditions, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        GardenStatistics.channels(plants).forEach { (length, n) ->
            item { StatLine(Vocabulary.lengthLabel(length), "$n") }
        }
        // Reputation
        item {
            Text(Txt.reputationInsight, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        GardenStatistics.reputation(plants, entries).forEach { (entity, score, pooled) ->
            item { StatLine(entity.replaceFirstChar { it.uppercase() }, "%.1f · $pooled".format(score)) }
        }
        item {
            Text(Txt.startStoreBest, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        GardenStatistics.favorites(plants, entries).forEach { (p, s) ->
            item { StatLine(p.name, "%.1f".format(s), Modifier.clickable { open(p) }) }
        }
        item {
            Text(Txt.falling, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        val fall = GardenStatistics.falling(plants, entries)
        // Only this section shows an empty-state hint. The others just show their header.
        if (fall.isEmpty()) {
            item { Text(Txt.emptyHint, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        fall.forEach { (p, drop) ->
            item { StatLine(p.name, "-%.1f".format(drop), Modifier.clickable { open(p) }) }
        }
        // Care Focus (last 30)
        item {
            Text(Txt.careFocus, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        Vocabulary.care.forEach { a ->
            val n = entries.count { it.kind == "care" && it.typeRaw == a && it.date >= month }
            // Care types with zero entries in the window are skipped, so the section can show only
            // its header.
            if (n > 0) {
                item { StatLine(Vocabulary.careLabel(a), "$n") }
            }
        }
        // Care by Category
        living.groupBy { it.category }.forEach { (cat, members) ->
            item {
                val ids = members.map { it.id }.toSet()
                // Unlike Care Focus, this count has no 30-day limit and covers every care entry of
                // the category's living plants. A category with no care entries still takes an
                // item, which then draws nothing.
                val acts = entries.filter { it.kind == "care" && it.plantId in ids }.groupingBy { it.typeRaw }.eachCount()
                if (acts.isNotEmpty()) {
                    Column {
                        Text(cat.replaceFirstChar { it.uppercase() }, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        acts.forEach { (a, n) -> StatLine("      ${Vocabulary.careLabel(a)}", "$n") }
                    }
                }
            }
        }
        // Recent Logs (last 30, all, grouped by time)
        item {
            Text(Txt.recentCare, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        val ids = living.map { it.id }.toSet()
        // The window bound is inclusive, so an entry dated exactly at the cutoff counts. Logs from
        // plants outside the living set are excluded.
        val recent = entries.filter { it.kind == "log" && it.plantId in ids && it.date >= month }
        // All recent logs share one lazy item, so the whole list is composed at once rather than
        // row by row.
        item {
            val df = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
            Column {
                recent.sortedByDescending { it.date }.forEach { e ->
                    val plant = living.firstOrNull { it.id == e.plantId }
                    val obs = e.observationRaw?.let { Vocabulary.observationLabel(it) }
                    // Null or empty parts are dropped before joining. An observation label with a
                    // null note gives just the label, and if both are missing the row falls back
                    // to "Log".
                    val detail = listOf(obs, e.note).filter { !it.isNullOrEmpty() }.joinToString(" - ")
                    Column {
                        Text("${df.format(Date(e.date))} - ${plant?.name ?: "Unknown"}", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                        if (e.photoPath != null) {
                            Text("${obs ?: "Photo"}${e.note?.let { " - $it" } ?: ""}", fontSize = 13.sp)
                            ai.piper.gardenlog.util.LocalPhoto(e.photoPath)
                        } else if (detail.isNotEmpty()) Text(detail, fontSize = 13.sp)
                        else Text("Log", fontSize = 13.sp)
                    }
                }
            }
        }
        // Growth Activity
        GardenStatistics.stale(living, entries).forEach { (p, d) ->
            item { StatLine(p.name, if (d == null) "never" else "${d}d ago", Modifier.clickable { open(p) }) }
        }
        // Waiting for First Bloom
        item {
            Text(Txt.waitingForFirstBloom, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        // Sorting on the lowercased name keeps "aster" and "Begonia" in alphabetical order
        // regardless of case.
        living.filter { it.awaitingFirstBloom }.sortedBy { it.name.lowercase() }.forEach { p ->
            item {
                StatLine(
                    p.name,
                    p.summerHardinessRaw?.let { "".let { _ -> Vocabulary.summerHardinessShort(it) } } ?: "no data",
                    Modifier.clickable { open(p) },
                )
            }
        }
    }
}

/**
 * The label takes all remaining width and the value sits at its natural width on the right. The
 * caller's modifier comes first, so a clickable covers the whole padded row.
 */
@Composable internal fun StatLine(left: String, right: String, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(left, modifier = Modifier.weight(1f), fontSize = 14.sp)
        Text(right, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
    }
}
