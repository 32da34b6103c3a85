/*
 * Renders a plant's trait data in three forms: an editor for descriptive profile values and 1–5
 * problem and performance scores, a tappable summary card, and a single row of chips sized to the
 * available width. The editor keeps its draft as three JSON strings in saveable state keyed by
 * plant id, parses them on each recomposition, and writes them back through setScore, setProfile
 * or a direct groups update. Nothing is persisted until EditorFrame's save action hands the parsed
 * maps to saveDraft, or to vm.saveTraits when no saveDraft is given. The summary and chip row read
 * the plant's stored fields directly and keep no state of their own.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.GardenViewModel
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.PlantTraits
import ai.piper.gardenlog.data.gson
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable fun TraitEditor(
    plant: Plant, plants: List<Plant>, prefs: Map<String, String>,
    vm: GardenViewModel, busy: Boolean, dismiss: () -> Unit,
    saveDraft: ((Map<String, Int>, Map<String, String>, Map<String, String>) -> Unit)? = null
) {
    // Keying rememberSaveable by plant.id discards the draft when a different plant is shown,
    // while keeping it across configuration changes for the same plant.
    var scoresJson by rememberSaveable(plant.id) { mutableStateOf(plant.traitsRaw) }
    var profileJson by rememberSaveable(plant.id) { mutableStateOf(plant.profileTagsRaw) }
    // Group marks for custom traits start with no entries on each open and exist only in this
    // draft until saved.
    var groupsJson by rememberSaveable(plant.id) { mutableStateOf("{}") }
    val scores = PlantTraits.scores(scoresJson); val profile = PlantTraits.textMap(profileJson); val groups = PlantTraits.textMap(groupsJson)
    // Replaces the category's registry entry in prefs with its parsed map merged with the draft
    // groups, with draft values winning on equal keys. For example, a stored {"A":"s"} plus groups
    // {"B":"p"} gives {"A":"s","B":"p"}. With no stored entry, orEmpty leaves just the groups.
    // isProblem and suggestions then see unsaved custom traits in their chosen section.
    val effectivePrefs = prefs + (PlantTraits.registryKey(plant.category) to gson.toJson(prefs[PlantTraits.registryKey(plant.category)]?.let(PlantTraits::textMap).orEmpty() + groups))
    val vocab = PlantTraits.vocab(plant.category)

    // A null value removes the trait and any other value adds or replaces it. The whole map is
    // re-serialized, so scores is rebuilt on the next recomposition.
    fun setScore(name: String, value: Int?) { scoresJson = gson.toJson(if (value == null) scores - name else scores + (name to value)) }
    // Null or blank input removes the key, so clearing a text field or deselecting a chip deletes
    // the profile entry.
    fun setProfile(name: String, value: String?) { profileJson = gson.toJson(if (value.isNullOrBlank()) profile - name else profile + (name to value)) }

    // saveDraft?.invoke yields Unit, not null, whenever saveDraft is present. The elvis fallback
    // to vm.saveTraits therefore runs only when saveDraft is null.
    EditorFrame(phrase("%s · 品种特性", "%s · Traits", "%s · 性質", localized(plant.category)), busy, dismiss, { saveDraft?.invoke(scores, profile, groups) ?: vm.saveTraits(plant, scores, profile, groups, dismiss) }) {
        if (vocab.attributes.isNotEmpty() || profile.isNotEmpty()) {
            Text("品种档案", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Vocabulary attributes keep their own order. Profile keys not in the vocabulary
            // follow, sorted, each wrapped as an Attribute built from its name alone.
            val attributes = vocab.attributes + profile.keys.filter { key -> vocab.attributes.none { it.name == key } }
                .sorted().map { PlantTraits.Attribute(it) }
            attributes.forEach { attribute ->
                key(attribute.name) {
                    if (attribute.options == null) OutlinedTextField(profile[attribute.name].orEmpty(), { setProfile(attribute.name, it) }, Modifier.fillMaxWidth(), enabled = !busy, label = { attributeLabel(attribute) }, singleLine = true)
                    else {
                        Text(attribute.name, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        // A stored value outside the fixed options is appended as an extra chip,
                        // so it stays visible and can be tapped off. listOfNotNull skips the case
                        // where nothing is stored.
                        val options = attribute.options + listOfNotNull(profile[attribute.name]).filter { it !in attribute.options }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { optionChips(options, profile, attribute, ::setProfile, busy) }
                        if (attribute.allowsCustom) {
                            // Declared inside key(attribute.name), so each attribute keeps its own
                            // pending custom text.
                            var custom by rememberSaveable { mutableStateOf("") }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(custom, { custom = it }, Modifier.weight(1f), enabled = !busy, label = { customPlaceholder(attribute) }, singleLine = true)
                                // The button is enabled only for non-blank input, so the trimmed
                                // value is never empty and always sets rather than clears.
                                TextButton({ setProfile(attribute.name, custom.trim()); custom = "" }, enabled = !busy && custom.isNotBlank()) { customAddLabel() }
                            }
                        }
                    }
                }
            }
        }

        // Problems render first, then performance; key(problem) gives each section its own saved
        // custom-entry state.
        listOf(true, false).forEach { problem ->
            key(problem) {
                Text(if (problem) "易出问题（5 = 很容易）" else "表现（5 = 很好）", Modifier.padding(top = 8.dp), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                val known = if (problem) vocab.problems else vocab.performance
                // Collects scored traits outside this section's vocabulary whose isProblem result
                // matches the section, sorted, so custom and suggested traits appear under the
                // right heading.
                val existing = scores.keys.filter { it !in known && PlantTraits.isProblem(it, plant.category, effectivePrefs) == problem }.sorted()
                Column(Modifier.clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface).padding(horizontal = 10.dp)) {
                    (known + existing).forEach { trait ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(trait, Modifier.weight(1f), fontSize = 14.sp)
                            // Tapping the current score clears it, and tapping another score sets
                            // it. With a current score of 3, tapping 3 removes the trait and
                            // tapping 5 sets 5. Unscored traits read as 0, so all five dots are
                            // faint.
                            repeat(5) { index ->
                                val value = index + 1; val current = scores[trait] ?: 0; val color = if (problem) Color(0xFFC74F40) else MaterialTheme.colorScheme.primary
                                Box(Modifier.size(34.dp, 44.dp).testTag("trait-score-$trait-$value").semantics { contentDescription = "$trait $value 分"; selected = current == value }
                                    .clickable(enabled = !busy) { setScore(trait, if (current == value) null else value) }, contentAlignment = Alignment.Center) {
                                    Box(Modifier.size(20.dp).background(if (value <= current) color else color.copy(alpha = .12f), CircleShape))
                                }
                            }
                            // Only non-vocabulary traits can be removed. The 32dp spacer matches
                            // the button width so the dot columns line up across rows.
                            if (trait in existing) IconButton({ setScore(trait, null) }, Modifier.size(32.dp), enabled = !busy) { removeIcon(trait) } else Spacer(Modifier.width(32.dp))
                        }
                    }
                }
                // The current plant is excluded, so suggestions come only from other plants.
                val shared = PlantTraits.suggestions(plant.category, problem, scores, plants.filter { it.id != plant.id }, effectivePrefs)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { suggestionChips(shared, scores, ::setScore, busy) }

                var custom by rememberSaveable { mutableStateOf("") }
                // Holds the inline error text. Editing the field clears it.
                var duplicate by rememberSaveable { mutableStateOf<String?>(null) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(custom, { custom = it; duplicate = null }, Modifier.weight(1f).testTag(if (problem) "trait-custom-problem" else "trait-custom-performance"), enabled = !busy, label = { problemLabel(problem) }, singleLine = true)
                    TextButton({
                        val name = custom.trim()
                        // Checks run in order. A name that is already scored is rejected first.
                        // Next, a vocabulary name whose isProblem result belongs to the other
                        // section is rejected. For example, a known problem typed into the
                        // performance field is refused. Any other name is marked with this
                        // section's group and scored 3.
                        when {
                            scores.containsKey(name) -> duplicate = "这项已存在，可直接调整评分"
                            name in vocab.problems + vocab.problemSuggestions + vocab.performance + vocab.performanceSuggestions &&
                                PlantTraits.isProblem(name, plant.category, effectivePrefs) != problem -> duplicate = "这项属于另一组，请在对应分组标注"
                            else -> {
                                // "s" marks a custom problem trait, "p" a custom performance trait
                                groupsJson = gson.toJson(groups + (name to if (problem) "s" else "p"))
                                // The group is written before the score, so both updates land in
                                // the same recomposition and effectivePrefs places the new trait
                                // in this section.
                                setScore(name, 3); custom = ""; duplicate = null
                            }
                        }
                    }, Modifier.testTag(if (problem) "trait-add-problem" else "trait-add-performance"), enabled = !busy && custom.isNotBlank()) { suggestionAddLabel() }
                }
                duplicate?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            }
        }
        Text("再次点选当前分数即可清除；关闭表单不会保存修改。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}

@Composable private fun attributeLabel(attribute: PlantTraits.Attribute) = Text(attribute.name)

// Tapping the chosen option again clears it.
@Composable private fun optionChips(options: List<String>, profile: Map<String, String>, attribute: PlantTraits.Attribute, setProfile: (String, String?) -> Unit, busy: Boolean) {
    // A chip is selected when the stored value equals its option. Tapping the selected chip clears
    // the value.
    options.forEach { option -> val chosen = profile[attribute.name] == option; FilterChip(chosen, { setProfile(attribute.name, if (chosen) null else option) }, label = { Text(option) }, enabled = !busy) }
}

@Composable private fun customPlaceholder(attribute: PlantTraits.Attribute) = Text("其他${attribute.name}")

@Composable private fun customAddLabel() = Text("添加")

@Composable private fun removeIcon(trait: String) = Icon(Icons.Outlined.Close, "移除 $trait", Modifier.size(16.dp), MaterialTheme.colorScheme.onSurfaceVariant)

// A suggestion joins the scored traits at the middle score of 3, as a typed custom trait does.
@Composable private fun suggestionChips(suggestions: List<String>, scores: Map<String, Int>, setScore: (String, Int?) -> Unit, busy: Boolean) {
    // Selection means the trait has any score. Tapping a selected chip removes it, whatever its
    // score.
    suggestions.forEach { trait -> FilterChip(trait in scores, { setScore(trait, if (trait in scores) null else 3) }, label = { Text(trait) }, enabled = !busy) }
}

@Composable private fun problemLabel(problem: Boolean) = Text(if (problem) "其他问题" else "其他表现")

@Composable private fun suggestionAddLabel() = Text("添加")

/**
 * Shows profile entries joined on one line and scored traits two per row with five small dots
 * each. A prompt appears only when there are neither scores nor profile entries. Tapping anywhere
 * on the card calls edit.
 */
@Composable fun TraitSummary(plant: Plant, prefs: Map<String, String>, edit: () -> Unit) {
    val scores = PlantTraits.scores(plant.traitsRaw); val profile = PlantTraits.textMap(plant.profileTagsRaw)
    Surface(onClick = edit, modifier = Modifier.fillMaxWidth().testTag("trait-summary"), shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("品种特性", Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Icon(Icons.Outlined.Edit, "编辑品种特性", Modifier.size(16.dp), MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (profile.isNotEmpty()) Text(profile.entries.joinToString(" · ") { "${it.key} ${it.value}" }, color = categoryColor(plant.category), fontSize = 12.sp, lineHeight = 17.sp)
            if (scores.isEmpty() && profile.isEmpty()) Text("标注易出问题的地方、表现和品种档案", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            PlantTraits.ordered(scores.keys, plant.category, prefs).chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { name -> val color = if (PlantTraits.isProblem(name, plant.category, prefs)) Color(0xFFC74F40) else MaterialTheme.colorScheme.primary
                        Row(Modifier.weight(1f).semantics { contentDescription = "$name ${scores[name]} 分" }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(name, Modifier.weight(1f), fontSize = 11.sp, lineHeight = 14.sp)
                            // getValue throws for a name with no score, so this relies on ordered
                            // returning only names drawn from scores.keys.
                            repeat(5) { i -> val on = i + 1 <= scores.getValue(name); Box(Modifier.size(5.dp).background(if (on) color else color.copy(alpha = .18f), CircleShape)) }
                        }
                    }
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Shows the leading salient traits as colored chips on one line, leaving room for the status
 * label. It renders nothing when there are none.
 */
@Composable fun SalientTraits(plant: Plant, prefs: Map<String, String>, modifier: Modifier = Modifier) {
    val names = PlantTraits.salient(PlantTraits.scores(plant.traitsRaw), plant.category, prefs); if (names.isEmpty()) return
    val measurer = rememberTextMeasurer(); val density = LocalDensity.current; val style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 14.sp)
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // A status equal to the literal checked here reserves no width. Any other status reserves
        // its measured text width plus 20dp.
        val stateWidth = if (plant.statusRaw == "在养") 0.dp else with(density) { measurer.measure(plant.statusRaw, style).size.width.toDp() } + 20.dp
        // Clamped to at least 1dp so the available width never drops to zero or below.
        val allowed = (maxWidth - stateWidth).coerceAtLeast(1.dp)
        // shows as many leading chips as fit beside the status label, at least one
        fun width(count: Int) = names.take(count).sumOf { text -> with(density) { measurer.measure(text, style).size.width.toDp().value + 14.0 } } + (count - 1) * 4
        // Picks the largest count whose total width fits. If even one chip is too wide, one chip
        // is still shown and clipped by the row's widthIn cap.
        val count = (names.size downTo 1).firstOrNull { width(it) <= allowed.value } ?: 1
        Row(Modifier.widthIn(max = allowed), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
            names.take(count).forEach { trait ->
                val color = if (PlantTraits.isProblem(trait, plant.category, prefs)) Color(0xFFC74F40) else MaterialTheme.colorScheme.primary
                // The chip background uses the problem or performance color at 0.92 alpha behind
                // white text.
                Text(trait, style = style, color = Color.White, modifier = Modifier.background(color.copy(.92f), CircleShape).padding(horizontal = 7.dp, vertical = 3.dp))
            }
        }
    }
}
