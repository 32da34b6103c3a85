/*
 * Renders a tappable row with a plant's variety name and how far its star rating has fallen, using
 * the drop value the caller passes in.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Plant
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class PlantDropItem(
    private val plant: Plant,
    private val drop: Double,
    private val open: (Plant) -> Unit,
) : ComposableItem<LazyItemScope> {

    @Composable
    override fun invoke(item: LazyItemScope) {
        // The %.1f placeholder shows drop with one decimal, so 1.26 reads 下降 1.3 ★. The click
        // lambda is remembered on open and plant.
        StatLine(
            left = plant.varietyName,
            right = phrase(
                zh = "下降 %.1f ★",
                en = "Down %.1f ★",
                ja = "%.1f ★低下",
                drop,
            ),
            modifier = Modifier.clickable(onClick = remember(open, plant) { { open(plant) } }),
        )
    }
}
