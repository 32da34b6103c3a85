package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.GardenQueries
import ai.piper.gardenlog.data.GardenStatistics
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.Vocabulary
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

internal class CategoryCareItem(
    private val category: String,
    private val plants: List<Plant>,
    private val entries: List<Entry>,
) : ComposableItem<LazyItemScope> {

    @Composable
    override fun invoke(item: LazyItemScope) {
        Text(category)
        // The transform is remembered on plants and entries, so it is rebuilt only when they change.
        // Each care type shows days since its latest entry, such as "3天前", or "未记" when there is
        // none.
        Text(
            Vocabulary.care.joinToString(" · ", transform = remember(plants, entries) {
                { type: String ->
                    val days = GardenStatistics.daysSince(GardenQueries.latestCare(type, plants, entries)?.date)
                    "$type ${days?.let { "${it}天前" } ?: "未记"}"
                }
            }),
            fontSize = 12.sp,
        )
    }
}
