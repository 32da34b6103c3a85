package ai.piper.gardenlog.ui

import ai.piper.gardenlog.GardenState
import ai.piper.gardenlog.GardenViewModel
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.Vocabulary
import ai.piper.gardenlog.data.gson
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The caller owns every MutableState here, so edits outlive this object.
 */
private class PlantEditor2(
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
      Field("植物 / 品种名称 *", name.value, { name.value = it }); Text("分类", style = MaterialTheme.typography.labelLarge); ChoiceRow(Vocabulary.categories, category.value) { category.value = it }; Field("分类（可自定义）", category.value, { category.value = it }); Text("植物状态", style = MaterialTheme.typography.labelLarge); ChoiceRow(Vocabulary.statuses, status.value) { status.value = it }; Row(verticalAlignment = Alignment.Top) { Checkbox(bloom.value, { bloom.value = it }); Text("等待首花", Modifier.padding(top = 12.dp)) }; Row(verticalAlignment = Alignment.Top) { Checkbox(cull.value, { cull.value = it }); Text("拟淘汰，继续观察", Modifier.padding(top = 12.dp)) }; Field("位置", location.value, { location.value = it }); ContainerField(container.value, { container.value = it }); Field("数量（可选）", quantity.value, { quantity.value = it }); Field("入园日期 YYYY-MM-DD", date.value, { date.value = it }); Field("到手日期 YYYY-MM-DD（可选）", arrival.value, { arrival.value = it }); SectionTitle("购入与笔记"); val cur = LocalGardenPreferences.current["currencyCode"]; Field(phrase("购入价格（%s）", "Purchase price (%s)", "購入価格（%s）", arrayOf(cur ?: "usd")), price.value, { price.value = it }); Field("购入渠道", source.value, { source.value = it }); Field("到手状态", condition.value, { condition.value = it }); Field("健康标记", health.value, { health.value = it }); Field("备注", notes.value, { notes.value = it }, false); TraitSummary(original.copy(category = category.value, traitsRaw = traitsRaw.value, profileRaw = profileRaw.value), state.value.prefs, { traitsOpen.value = true }); if (isNew) { Text("入园评分（可选）"); ChoiceRow(listOf("不打分", "1", "2", "3", "4", "5"), initialStars.value?.toString() ?: "不打分") { initialStars.value = it.toIntOrNull() } }
    }
}
