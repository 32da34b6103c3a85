/*
 * Holds the add and edit plant dialog. PlantEditorDialog creates every field as saveable state
 * keyed by the plant id, seeding it from the plant being edited or, for a new plant, from an
 * optional wish JSON object. PlantEditor only draws those states and writes input back into them,
 * so it can be rebuilt freely. On save the text is trimmed, blanks become null, numbers and dates
 * are parsed and GardenRules.validate runs. An IllegalArgumentException from any of those steps is
 * stored in the validation state, which the editor shows at its top. The trait editor changes only
 * draft JSON held here, and that draft is written out by the same save.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.GardenState
import ai.piper.gardenlog.GardenViewModel
import ai.piper.gardenlog.data.GardenRules
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.PlantTraits
import ai.piper.gardenlog.data.rowId
import ai.piper.gardenlog.data.text
import ai.piper.gardenlog.data.Vocabulary
import ai.piper.gardenlog.data.gson
import ai.piper.gardenlog.data.newId
import ai.piper.gardenlog.data.strings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.google.gson.JsonObject
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The caller owns every MutableState here, so edits outlive this object.
 */
private class PlantEditor(
    private val vm: GardenViewModel,
    private val busy: Boolean,
    private val isNew: Boolean,
    private val photosRaw: MutableState<String>,
    private val cover: MutableState<String?>,
    private val name: MutableState<String>,
    private val category: MutableState<String>,
    private val status: MutableState<String>,
    private val location: MutableState<String>,
    private val container: MutableState<String>,
    private val quantity: MutableState<String>,
    private val date: MutableState<String>,
    private val arrival: MutableState<String>,
    private val price: MutableState<String>,
    private val source: MutableState<String>,
    private val condition: MutableState<String>,
    private val health: MutableState<String>,
    private val notes: MutableState<String>,
    private val original: Plant,
    private val traitsOpen: MutableState<Boolean>,
    private val initialStars: MutableState<Int?>,
    private val validation: MutableState<String?>,
    private val bloom: MutableState<Boolean>,
    private val cull: MutableState<Boolean>,
    private val traitsRaw: MutableState<String>,
    private val profileRaw: MutableState<String>,
    private val state: State<GardenState>,
) {
    /**
     * Reads the states on every recomposition and writes edits straight back into them; nothing is
     * computed for saving here.
     */
    @Composable
    operator fun invoke(editorFrame: ColumnScope) {
      // Validation error
      validation.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
      // Only new plants collect uploads into the JSON photo list. A new plant keeps its existing
      // cover, while an edited plant takes each upload's first name as its new cover.
      cover.value.let { coverUrl ->
      Photo(coverUrl, vm.media, Modifier.fillMaxWidth().height(190.dp)); PhotoActions(vm, busy, { names -> if (isNew) photosRaw.value = gson.toJson(strings(photosRaw.value) + names); if (cover.value == null || !isNew) names.firstOrNull()?.let { cover.value = it } }); if (isNew) strings(photosRaw.value).forEach { p -> Row(verticalAlignment = Alignment.CenterVertically) {
        Photo(p, vm.media, Modifier.size(64.dp))
        // Moves p to the front and drops its other copies, so the cover leads the list: [a, b, c]
        // with c chosen gives [c, a, b].
        TextButton({ cover.value = p; photosRaw.value = gson.toJson(listOf(p) + strings(photosRaw.value).filterNot { it == p }) }) { Text("设为封面") }
        // List minus drops only the first match of p. The cover is re-read after the list update,
        // so removing the cover promotes the new first photo, or null once the list is empty.
        TextButton({ photosRaw.value = gson.toJson(strings(photosRaw.value) - p); if (cover.value == p) cover.value = strings(photosRaw.value).firstOrNull() }) { Text("移除") }
      } } }
      // This clears only the cover and leaves the photo list unchanged.
      if (cover.value != null) TextButton({ cover.value = null }, enabled = !busy) { Text("移除原有图片") }
      // The currency falls back to "usd" when no preference is stored. The chips and free-text
      // field share one category state. TraitSummary previews unsaved category and trait edits on
      // a copy of original. The no-rating chip maps to null through toIntOrNull.
      Field("植物 / 品种名称 *", name.value, { name.value = it }); Text("分类", style = MaterialTheme.typography.labelLarge); ChoiceRow(Vocabulary.categories, category.value) { category.value = it }; Field("分类（可自定义）", category.value, { category.value = it }); Text("植物状态", style = MaterialTheme.typography.labelLarge); ChoiceRow(Vocabulary.statuses, status.value) { status.value = it }; Row(verticalAlignment = Alignment.Top) { Checkbox(bloom.value, { bloom.value = it }); Text("等待首花", Modifier.padding(top = 12.dp)) }; Row(verticalAlignment = Alignment.Top) { Checkbox(cull.value, { cull.value = it }); Text("拟淘汰，继续观察", Modifier.padding(top = 12.dp)) }; Field("位置", location.value, { location.value = it }); ContainerField(container.value, { container.value = it }); Field("数量（可选）", quantity.value, { quantity.value = it }); Field("入园日期 YYYY-MM-DD", date.value, { date.value = it }); Field("到手日期 YYYY-MM-DD（可选）", arrival.value, { arrival.value = it }); SectionTitle("购入与笔记"); val cur = LocalGardenPreferences.current["currencyCode"]; Field(phrase("购入价格（%s）", "Purchase price (%s)", "購入価格（%s）", cur ?: "usd"), price.value, { price.value = it }); Field("购入渠道", source.value, { source.value = it }); Field("到手状态", condition.value, { condition.value = it }); Field("健康标记", health.value, { health.value = it }); Field("备注", notes.value, { notes.value = it }, false); TraitSummary(original.copy(category = category.value, traitsRaw = traitsRaw.value, profileTagsRaw = profileRaw.value), state.value.prefs, { traitsOpen.value = true }); if (isNew) { Text("入园评分（可选）"); ChoiceRow(listOf("不打分", "1", "2", "3", "4", "5"), initialStars.value?.toString() ?: "不打分") { initialStars.value = it.toIntOrNull() } }
    }
}

/**
 * The plant editor's dialog: it owns the editor's states, builds the Plant and saves it with its
 * first photos, first rating and trait groups. A wish fills a new plant, and saving removes it.
 */
@Composable
fun PlantEditorDialog(original: Plant?, wish: JsonObject?, vm: GardenViewModel, busy: Boolean, dismiss: () -> Unit, saved: (Plant) -> Unit) {
    // Kept as a State object rather than a delegate so the same object can be handed to
    // PlantEditor, which reads prefs through it.
    val state = vm.state.collectAsState()
    // A new plant keeps one id across recompositions; the editor's states are keyed by it.
    val newPlantId = rememberSaveable { newId() }
    // For a new plant the wish fields seed the draft: category falls back to 月季, a price that is
    // not a number becomes null, and a breeder becomes a single 育种家 profile tag, so with no
    // breeder the tags are "{}".
    val base = original ?: Plant(id = newPlantId, varietyName = wish?.text("varietyName").orEmpty(), category = wish?.text("category") ?: "月季",
        purchasePrice = wish?.text("price")?.toDoubleOrNull(), purchaseChannel = wish?.text("channel"), notes = wish?.text("note"),
        profileTagsRaw = gson.toJson(listOfNotNull(wish?.text("breeder")?.let { "育种家" to it }).toMap()))
    val isNew = original == null
    // Local helper in which each call is its own rememberSaveable slot keyed on base.id, so
    // switching to a different plant resets every field, and a null value starts as an empty
    // string.
    @Composable fun text(value: String?) = rememberSaveable(base.id) { mutableStateOf(value.orEmpty()) }
    // A wish photo becomes the only entry of a new plant's list; without one the list starts as
    // "[]".
    val photosRaw = rememberSaveable(base.id) { mutableStateOf(gson.toJson(listOfNotNull(wish?.text("photoFileName")))) }
    // An existing cover takes precedence over the wish photo.
    val cover = rememberSaveable(base.id) { mutableStateOf(base.coverPhoto ?: wish?.text("photoFileName")) }
    val name = text(base.varietyName); val category = text(base.category); val status = text(base.statusRaw)
    val location = text(base.location); val container = text(base.container); val quantity = text(base.quantity?.toString())
    // Dates are edited as text through inputDate and turned back into values by parseDate on save.
    val date = text(inputDate(base.plantedAt)); val arrival = text(base.arrivedAt?.let(::inputDate))
    val price = text(base.purchasePrice?.toString()); val source = text(base.purchaseChannel)
    val condition = text(base.purchaseCondition); val health = text(base.health); val notes = text(base.notes)
    val traitsOpen = rememberSaveable(base.id) { mutableStateOf(false) }
    // Starts unrated; the rating chips that set it appear only for new plants.
    val initialStars = rememberSaveable(base.id) { mutableStateOf<Int?>(null) }
    val validation = rememberSaveable(base.id) { mutableStateOf<String?>(null) }
    val bloom = rememberSaveable(base.id) { mutableStateOf(base.awaitingFirstBloom) }
    val cull = rememberSaveable(base.id) { mutableStateOf(base.cullCandidate) }
    val traitsRaw = rememberSaveable(base.id) { mutableStateOf(base.traitsRaw) }
    val profileRaw = rememberSaveable(base.id) { mutableStateOf(base.profileTagsRaw) }
    // Trait groups start empty on every open and are filled only by the trait editor; textMap
    // reads them back at save.
    val groupsRaw = rememberSaveable(base.id) { mutableStateOf("{}") }

    // Trims before checking, so a field holding only spaces is stored as null and never as a blank
    // string.
    fun blankToNull(value: MutableState<String>) = value.value.trim().ifBlank { null }
    fun save() {
        try {
            // Quantity "3" becomes 3, while "3.5" or "abc" throws with a message the dialog shows;
            // price "12.5" becomes 12.5. Name and category are trimmed but kept even when empty,
            // so judging them is left to GardenRules.validate.
            val plant = base.copy(
                varietyName = name.value.trim(), category = category.value.trim(), coverPhoto = cover.value,
                location = blankToNull(location), container = blankToNull(container),
                quantity = blankToNull(quantity)?.let { it.toIntOrNull() ?: throw IllegalArgumentException("数量请输入整数") },
                plantedAt = parseDate(date.value), arrivedAt = blankToNull(arrival)?.let(::parseDate),
                purchasePrice = blankToNull(price)?.let { it.toDoubleOrNull() ?: throw IllegalArgumentException("价格需要是非负数字") },
                purchaseChannel = blankToNull(source), purchaseCondition = blankToNull(condition), health = blankToNull(health),
                statusRaw = status.value, awaitingFirstBloom = bloom.value, cullCandidate = cull.value,
                traitsRaw = traitsRaw.value, profileTagsRaw = profileRaw.value, notes = blankToNull(notes),
            )
            // Runs after the copy so it checks the finished plant; if it throws, nothing reaches
            // the view model.
            GardenRules.validate(plant)
            // Cleared only after the plant passes, so a message from an earlier failed save stays
            // visible until then.
            validation.value = null
            // Edited plants send no photo list because only new plants collect one; uploads during
            // an edit changed only the cover.
            val photos = if (isNew) strings(photosRaw.value) else emptyList()
            // The wish's row id goes along with the plant, and dismiss then saved run only from
            // the view model's callback, in that order.
            vm.savePlantBundle(plant, photos, initialStars.value, PlantTraits.textMap(groupsRaw.value), wish?.rowId()) { dismiss(); saved(plant) }
        } catch (e: IllegalArgumentException) {
            // The exception message becomes the visible error, for example 数量请输入整数 for a quantity
            // that is not an integer.
            validation.value = e.message
        }
    }

    // save is the confirm action, and inside the content lambda this is the frame's ColumnScope,
    // which is passed on to PlantEditor.
    EditorFrame(if (isNew) "添加植物" else "编辑植物", busy, dismiss, ::save) {
        // A new PlantEditor is built on each recomposition; it holds only references to the states
        // above, so no edits are lost.
        PlantEditor(vm, busy, isNew, photosRaw, cover, name, category, status, location, container, quantity, date, arrival,
            price, source, condition, health, notes, base, traitsOpen, initialStars, validation, bloom, cull, traitsRaw, profileRaw, state)(this)
    }
    // The trait editor works on a draft here; its groups are saved with the plant.
    if (traitsOpen.value) TraitEditor(base.copy(category = category.value, traitsRaw = traitsRaw.value, profileTagsRaw = profileRaw.value),
        state.value.plants, state.value.prefs, vm, busy, { traitsOpen.value = false }) { scores, profile, groups ->
        traitsRaw.value = gson.toJson(scores); profileRaw.value = gson.toJson(profile)
        // New groups are merged over the earlier ones by key, so a second trip through the trait
        // editor keeps first-pass groups it did not replace.
        groupsRaw.value = gson.toJson(PlantTraits.textMap(groupsRaw.value) + groups); traitsOpen.value = false
    }
}
