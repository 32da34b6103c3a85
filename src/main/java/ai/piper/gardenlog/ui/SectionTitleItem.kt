/*
 * Renders the garden statistics heading, with a subtitle that counts living plants against all
 * recorded plants.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Plant
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SectionTitleItem(
    private val living: List<Plant>,
    private val plants: List<Plant>,
) : ComposableItem<LazyItemScope> {

    @Composable
    override fun invoke(item: LazyItemScope) {
        // Only the two list sizes are used, so 3 living plants out of 8 give the English subtitle
        // 3 living · 8 recorded.
        SectionTitle(
            "花园统计",
            phrase(
                zh = "%s 盆在养 · %s 盆记录",
                en = "%s living · %s recorded",
                ja = "育成中%s株 · 記録%s株",
                living.size,
                plants.size,
            ),
        )
    }
}
