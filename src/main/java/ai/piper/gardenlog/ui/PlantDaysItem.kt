/*
 * Renders a tappable row that names a plant and shows how many days have passed since its last log
 * entry. A fixed text replaces the count when there is none.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Plant
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * days is computed by the caller. A null value is the case shown as 从未记录 instead of a day count.
 */
internal class PlantDaysItem(
    private val plant: Plant,
    private val days: Long?,
    private val open: (Plant) -> Unit,
) : ComposableItem<LazyItemScope> {

    @Composable
    override fun invoke(item: LazyItemScope) {
        // The click lambda is remembered on open and plant, so it is rebuilt only when either one
        // changes.
        StatLine(
            left = plant.varietyName,
            right = days?.let {
                // Only a non-null days reaches phrase, so 5 gives 5 天没记 in the Chinese form. The
                // null fallback is one Chinese string that skips phrase.
                phrase(
                    zh = "%s 天没记",
                    en = "%s days without an entry",
                    ja = "%s日間記録なし",
                    it,
                )
            } ?: "从未记录",
            modifier = Modifier.clickable(onClick = remember(open, plant) { { open(plant) } }),
        )
    }
}
