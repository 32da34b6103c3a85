/*
 * Renders a tappable row with a plant's variety name and the days since it joined the garden.
 * Tapping hands the same plant to open.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.GardenStatistics
import ai.piper.gardenlog.data.Plant
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class PlantAgeItem(
    private val plant: Plant,
    private val open: (Plant) -> Unit,
) : ComposableItem<LazyItemScope> {

    @Composable
    override fun invoke(item: LazyItemScope) {
        // Age counts from arrivedAt and falls back to plantedAt when arrivedAt is null. The click
        // lambda is remembered on open and plant, so it is rebuilt only when either one changes.
        StatLine(
            left = plant.varietyName,
            right = phrase(zh = "%s 天", en = "%s days", ja = "%s日", GardenStatistics.daysSince(plant.arrivedAt ?: plant.plantedAt)),
            modifier = Modifier.clickable(onClick = remember(open, plant) { { open(plant) } }),
        )
    }
}
