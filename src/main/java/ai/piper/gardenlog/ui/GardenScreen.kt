/*
 * Draws the garden home screen and the plant list for one category in Compose, and both screens
 * share PlantCard. GardenScreen asks GardenPresentation to group plants by category for the
 * current month. It then shows the groups either as two-tile grid rows or as headed rows of cards
 * that scroll sideways. CategoryScreen filters one category's plants by a search query and sorts
 * them by a saved choice. It can also split them into breeder sections, then lays the cards out
 * two per row. The only state kept here is that sort choice; everything else comes in as
 * parameters and lambdas.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Category
import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.GardenPresentation
import ai.piper.gardenlog.data.MediaStore
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.PlantTraits
import ai.piper.gardenlog.data.Vocabulary

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Maps a category name to its accent colour, used for the heading dot and the rating sparkline
 * stroke. Only exact matches on the listed names get their own colour; any other name, including
 * an empty one, falls to the last green.
 */
fun categoryColor(category: String): Color = when (category) {
    "多肉" -> Color(0xFF73AD8C)
    "大菊" -> Color(0xFFC28024)
    "宿根" -> Color(0xFF7A9475)
    "月季" -> Color(0xFFD67D91)
    "枫树" -> Color(0xFFB83829)
    "热植" -> Color(0xFF3D8C80)
    "百合" -> Color(0xFFD19E33)
    "秋菊" -> Color(0xFFCC6B4D)
    "绣球" -> Color(0xFF6B82BF)
    "草花" -> Color(0xFFD98742)
    "郁金香" -> Color(0xFFC74F40)
    "铁线莲" -> Color(0xFF8C61A6)
    else -> Color(0xFF66784D)
}

@Composable
fun GardenScreen(
    plants: List<Plant>,
    entries: List<Entry>,
    categories: List<Category>,
    media: MediaStore,
    grid: Boolean,
    prefs: Map<String, String>,
    weather: @Composable () -> Unit = {},
    open: (Plant) -> Unit,
    openCategory: (String) -> Unit,
    add: () -> Unit,
) {
    // Read from the system clock once per composition and passed down, so every heading and season
    // label in one pass uses the same month.
    val month = LocalDate.now().monthValue
    // Each group is a pair of category name and its plants, as the destructuring and it.first
    // below rely on.
    val groups = GardenPresentation.groups(plants, categories, month)
    LazyColumn(
        modifier = Modifier.testTag("garden-groups"),
        contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The weather slot is always the first item, even when the default empty lambda draws
        // nothing.
        item { WeatherHeader(weather) }
        // The prompt sits under the header only for an empty garden; the group items after it
        // still run.
        if (plants.isEmpty()) item { AddPlantPrompt(add) }
        // Grid mode pairs the groups, so five groups give rows of 2, 2 and 1, and these rows have
        // no key. List mode keys each group by its category name, so names must be unique or
        // LazyColumn fails on the duplicate key.
        if (grid) items(groups.chunked(2)) { row -> GardenRow(row, openCategory, entries, categories, media, month) }
        else items(groups, key = { it.first }) { (category, list) ->
            GardenGroup(category, list, openCategory, entries, media, prefs, open, categories, month)
        }
    }
}

@Composable
private fun WeatherHeader(weather: @Composable () -> Unit) = weather()

// Shown only while the garden has no plant at all, as on a new install.
@Composable
private fun AddPlantPrompt(add: () -> Unit) = Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("花园还是空的，先添加第一盆植物吧。", fontSize = 15.sp)
        Button(onClick = add) { Text("添加植物") }
    }
}

// One grid row: up to two category tiles, each the category's cover above its heading.
@Composable
private fun GardenRow(
    row: List<Pair<String, List<Plant>>>,
    openCategory: (String) -> Unit,
    entries: List<Entry>,
    categories: List<Category>,
    media: MediaStore,
    month: Int,
) = Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
    // Each group becomes a weight-1 column, so two tiles split the row equally, and a tap anywhere
    // on the tile opens the category.
    row.forEach { (category, list) ->
        Column(
            Modifier
                .weight(1f)
                .clickable { openCategory(category) },
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The cover comes from the group's plants, their entries and the matching Category's
            // coverPhoto. A name with no Category record passes null there.
            Photo(
                GardenPresentation.cover(list, entries, categories.firstOrNull { it.name == category }?.coverPhoto),
                media,
                Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp)),
            )
            // The count shown is the number of plants in this group.
            CategoryHeading(category, list.size, month)
        }
    }
    // Keeps a lone last tile at half width.
    if (row.size == 1) Spacer(Modifier.weight(1f))
}

// One list-mode group: the heading opens the category, and its plants scroll sideways below it.
@Composable
private fun GardenGroup(
    category: String,
    list: List<Plant>,
    openCategory: (String) -> Unit,
    entries: List<Entry>,
    media: MediaStore,
    prefs: Map<String, String>,
    open: (Plant) -> Unit,
    categories: List<Category>,
    month: Int,
) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    // Clickable is applied before the padding, so the touch area spans the full width, padding
    // included.
    CategoryHeading(
        category,
        list.size,
        month,
        Modifier
            .fillMaxWidth()
            .clickable { openCategory(category) }
            .padding(horizontal = 16.dp),
    )
    // Cards here have a fixed 150dp width, unlike the weighted cards in grid rows.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keyed by plant id, so ids must be unique within one group.
        items(list, key = { it.id }) { plant ->
            PlantCard(plant, entries, media, Modifier.width(150.dp), prefs) { open(plant) }
        }
    }
}

/**
 * Shared by grid tiles and list groups: a coloured dot, the name, the plant count and an optional
 * season pill.
 */
@Composable
internal fun CategoryHeading(
    name: String,
    count: Int,
    month: Int,
    modifier: Modifier = Modifier,
) = Row(
    modifier,
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(7.dp),
) {
    Box(
        Modifier
            .size(8.dp)
            .background(categoryColor(name), CircleShape),
    )
    Text(name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    Text(count.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    // GardenPresentation.season decides the label from the name and month, and a null result
    // leaves the pill out.
    GardenPresentation.season(name, month)?.let { label ->
        Text(
            label,
            modifier = Modifier
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f), CircleShape)
                .padding(horizontal = 7.dp, vertical = 3.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            lineHeight = 14.sp,
        )
    }
}

/**
 * One plant tile whose rating badge, sparkline and "last logged" line are all derived from the
 * full entries list on each composition.
 */
@Composable
fun PlantCard(
    plant: Plant,
    entries: List<Entry>,
    media: MediaStore,
    modifier: Modifier = Modifier,
    prefs: Map<String, String> = emptyMap(),
    open: () -> Unit,
) {
    // Sorted oldest first so that takeLast in the sparkline yields the most recent ratings in time
    // order.
    val ratings = entries.filter { it.kind == "rating" && it.plantId == plant.id }.sortedBy { it.date }
    // A null average hides the whole badge, sparkline included.
    val average = GardenPresentation.average(plant, entries)
    // Epoch millis of the newest log entry for this plant, or null when it has none.
    val last = entries.filter { it.kind == "log" && it.plantId == plant.id }.maxOfOrNull { it.date }
    // Counts calendar days in the device zone, not 24-hour spans: a log at 23:00 yesterday read at
    // 01:00 today gives 1. A log dated in the future gives a negative count.
    val days = last?.let {
        ChronoUnit.DAYS.between(
            Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate(),
            LocalDate.now(),
        )
    }
    // Plants whose status is one of the three listed values are faded to half opacity but stay
    // clickable.
    Column(
        modifier
            .alpha(if (plant.statusRaw in setOf("挂了", "送人", "处理")) 0.5f else 1f)
            .clickable(onClick = open),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp))) {
            Photo(plant.coverPhoto, media, Modifier.fillMaxSize())
            average?.let {
                Row(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.93f), RoundedCornerShape(7.dp))
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Sparkline of the latest ratings, scaled from 1 to 5 stars.
                    if (ratings.size >= 2) Canvas(Modifier.size(32.dp, 13.dp)) {
                        // Up to the 8 latest ratings. A rating with no stars is drawn as 1, at the
                        // bottom.
                        val last = ratings.takeLast(8).map { it.stars ?: 1 }
                        val path = Path()
                        // Points are spread evenly across the width: with 4 points and width W, x
                        // is 0, W/3, 2W/3 and W.
                        last.forEachIndexed { i, s ->
                            val x = i * size.width / (last.size - 1)
                            // Flips the axis so 5 stars sit at the top (y = 0) and 1 star at the
                            // bottom. For a height of 13, 3 stars gives 13 × (1 − 2/4) = 6.5.
                            val y = size.height * (1 - (s - 1) / 4f)
                            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        // Drawn as a stroke only, in the plant's category colour.
                        drawPath(
                            path,
                            categoryColor(plant.category),
                            style = Stroke(1.5.dp.toPx()),
                        )
                    }
                    // One decimal place, so an average of 3.666 shows as "★ 3.7".
                    Text("★ %.1f".format(it), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 14.sp)
                }
            }
            SalientTraits(plant, prefs, Modifier.align(Alignment.BottomStart).padding(6.dp))
            // Any status other than 在养 is spelled out in a pill at the bottom-right corner.
            if (plant.statusRaw != "在养") Text(
                plant.statusRaw,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.92f), CircleShape)
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                fontSize = 11.sp,
            )
            // Cull candidates get a red badge at the top-left, where it does not collide with the
            // rating badge at the top-right.
            if (plant.cullCandidate)
                Text(
                    "拟淘汰",
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(Color(0xFFC74F40), CircleShape)
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                )
        }
        Text(
            plant.varietyName,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // No log at all, a log today or a future-dated one, and older logs get three different
        // texts. Older logs pass three format templates and the day count to phrase.
        Text(
            when {
                days == null -> "还没记录"
                days <= 0 -> "今天记过"
                else -> phrase("%s 天前", "%s days ago", "%s日前", days)
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 14.sp,
        )
    }
}

/**
 * Lists one category's plants, filtered by query, and sorts them by a choice held in saveable
 * state.
 */
@Composable
fun CategoryScreen(
    category: String,
    plants: List<Plant>,
    entries: List<Entry>,
    media: MediaStore,
    query: String,
    prefs: Map<String, String>,
    open: (Plant) -> Unit,
) {
    // The saved choice is keyed by category, so opening another category starts again from its own
    // default: 月季 starts at pot size, and every other category at most recent.
    var sort by rememberSaveable(category) {
        mutableStateOf(if (category == "月季") "按盆大小" else "最近录入")
    }
    // Matches the category exactly and the trimmed query as a case-insensitive substring. A blank
    // query matches every plant, since every name contains "".
    val sorted = plants.filter {
        it.category == category && it.varietyName.contains(query.trim(), ignoreCase = true)
    }.let {
        // Price and rating sort highest first, and a missing value counts as −1 so it lands after
        // any non-negative one. The default branch, also used for 按育种家, puts plants whose status
        // is in Vocabulary.folded last and orders each part newest createdAt first.
        when (sort) {
            "按价格" -> it.sortedByDescending { p -> p.purchasePrice ?: -1.0 }
            "按打分" -> it.sortedByDescending { p -> GardenPresentation.average(p, entries) ?: -1.0 }
            "按盆大小" -> GardenPresentation.byPot(it)
            else -> it.sortedWith(compareBy<Plant> { p -> p.statusRaw in Vocabulary.folded }.thenByDescending { p -> p.createdAt })
        }
    }
    LazyColumn(
        Modifier.testTag("category-plants"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The sort bar stays the first item, so it still shows when nothing matches.
        item { CategorySortBar(sort) { sort = it } }
        if (sorted.isEmpty()) item { EmptyPlantsHint() }
        // In breeder mode, plants are grouped by their 育种家 profile tag, and a missing or blank tag
        // goes into the 未标注育种家 bucket. toSortedMap orders the sections by natural string order.
        // Every other mode uses one section with an empty key, which draws no heading.
        val sections = if (sort == "按育种家") sorted.groupBy {
            PlantTraits.textMap(it.profileTagsRaw)["育种家"].orEmpty().ifBlank { "未标注育种家" }
        }.toSortedMap() else mapOf("" to sorted)
        sections.forEach { (breeder, items) ->
            if (breeder.isNotEmpty()) item { BreederHeading(breeder) }
            // Pairs within each section, so a section with an odd count ends in a half-width card.
            items(items.chunked(2)) { row -> PlantRow(row, entries, media, prefs, open) }
        }
    }
}

/**
 * These labels must match the strings checked in CategoryScreen exactly; any other label sorts by
 * the default ordering.
 */
@Composable
private fun CategorySortBar(sort: String, onSelect: (String) -> Unit) =
    ChoiceRow(listOf("最近录入", "按价格", "按打分", "按盆大小", "按育种家"), sort, onSelect)

@Composable
private fun EmptyPlantsHint() =
    Text("这里还没有植物", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)

@Composable
private fun BreederHeading(breeder: String) = Text(breeder, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)

// Two cards share the row; a lone last card keeps half the width.
@Composable
private fun PlantRow(
    row: List<Plant>,
    entries: List<Entry>,
    media: MediaStore,
    prefs: Map<String, String>,
    open: (Plant) -> Unit,
) = Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
    // Weight 1 on each card splits the row width equally between the two.
    row.forEach { plant -> PlantCard(plant, entries, media, Modifier.weight(1f), prefs) { open(plant) } }
    if (row.size == 1) Spacer(Modifier.weight(1f))
}
