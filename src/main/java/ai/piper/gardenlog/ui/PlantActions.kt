/*
 * Draws the body of a plant's detail item: two rows of facts, an optional first-bloom button,
 * rating-history and repot buttons, the cutting-parent line, notes and the trait summary. The
 * caller builds a PlantActions with the plant, a string-keyed add callback, a shared
 * rating-history flag, the preference map and a trait-edit callback, then passes the instance
 * itself as item content. The buttons only forward the tap: "bloom" and "repot" go through add,
 * and the rating button sets the shared flag, so the caller decides what each one opens.
 * FirstBloomLabel supplies the bloom button's caption.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Plant
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implements the composable function type so an instance can serve directly as lazy-list item
 * content.
 */
internal class PlantActions(
    private val plant: Plant,
    private val add: (String) -> Unit,
    private val ratingHistory: MutableState<Boolean>,
    private val prefs: Map<String, String>,
    private val editTraits: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                InfoItem("状态", plant.statusRaw)
                // A null or blank health value drops this chip rather than showing an empty label.
                plant.health?.takeIf { it.isNotBlank() }?.let { InfoItem("植株", it) }
                // Container comes before location and blank parts are dropped, so a container of
                // "pot" with location "balcony" shows "pot · balcony", and two blanks fall back to
                // the placeholder.
                val place = listOfNotNull(plant.container, plant.location).filter { it.isNotBlank() }.joinToString(" · ")
                // Only this chip in the row is weighted, so it takes whatever width status, health
                // and quantity leave over.
                InfoItem("种在哪", place.ifEmpty { "还没记" }, Modifier.weight(1f))
                // Any non-null quantity is shown, zero included.
                plant.quantity?.let { InfoItem("数量", it.toString()) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                // The arrival date wins, and the planting date is used only when it is null.
                InfoItem("到家", displayDate(plant.arrivedAt ?: plant.plantedAt))
                // Only a null price hides this chip, so a price of 0.0 is still shown.
                plant.purchasePrice?.let { InfoItem("购入", money(it)) }
                // A blank channel is treated like a missing one, and when present it takes the
                // leftover width of the second row.
                plant.purchaseChannel?.takeIf { it.isNotBlank() }?.let { InfoItem("渠道", it, Modifier.weight(1f)) }
            }
            if (plant.awaitingFirstBloom) {
                // Keyed on add so the click lambda stays the same object across recompositions
                // until add itself changes.
                val recordBloom = remember(add) { { add("bloom") } }
                // FirstBloomLabel checks awaitingFirstBloom again, so inside this branch it always
                // shows the waiting caption.
                TextButton(onClick = recordBloom) { FirstBloomLabel(plant) }
            }
            // This only ever sets the flag to true; nothing here resets it.
            val openRatings = remember(ratingHistory) { { ratingHistory.value = true } }
            TextButton(onClick = openRatings) { Text("开花质量") }
            // Shown only when a parent name was stored; phrase is given three templates, and the
            // parent name fills %s.
            plant.parentNameSnapshot?.let { parent ->
                Text(phrase("扦插自 %s", "Cutting from %s", "%sの挿し木", parent), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
            val recordRepot = remember(add) { { add("repot") } }
            TextButton(onClick = recordRepot) { Text("换盆") }
            plant.notes?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 13.sp) }
            // This is handed the plant's stored traits, not a draft, together with the same prefs
            // map and the edit callback.
            TraitSummary(plant, prefs, editTraits)
        }
    }
}

// Shown only while the plant awaits its first bloom; once a 盛放 log exists the timeline marks
// that day instead.
@Composable
private fun FirstBloomLabel(plant: Plant) {
    Text(if (plant.awaitingFirstBloom) "等待首花" else "首花")
}
