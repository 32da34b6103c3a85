/*
 * Shows one summary line for recent logging: how many entries there are and how many living plants
 * they reach.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.Plant
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class LogCoverageItem(
    private val logs: List<Entry>,
    private val living: List<Plant>,
) : ComposableItem<LazyItemScope> {

    @Composable
    override fun invoke(item: LazyItemScope) {
        // Coverage counts distinct non-null plantId values, so entries for plants 1, 1, 2 and null
        // with 5 living plants read 4 条记录，覆盖 2 / 5.
        Text(
            text = "近 30 天 ${logs.size} 条记录，覆盖 " +
                "${logs.mapNotNull { it.plantId }.distinct().size} / ${living.size} 盆",
            fontSize = 13.sp,
        )
    }
}
