/*
 * Renders one statistic row that shows how many times a care type was logged in the last 30 days,
 * with the localized type on the left and the count on the right.
 */
package ai.piper.gardenlog.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LastThirtyDaysItem(
    private val type: String,
    private val count: Int,
) : ComposableItem<LazyItemScope> {

    @Composable
    override fun invoke(item: LazyItemScope) {
        // The row does no counting, so the 30-day window in the label holds only if the caller
        // computed count over that span.
        StatLine(
            left = phrase(
                zh = "近 30 天 · %s",
                en = "Last 30 days · %s",
                ja = "過去30日 · %s",
                type.localized(),
            ),
            right = phrase(
                zh = "%s 次",
                en = "%s times",
                ja = "%s回",
                count,
            ),
        )
    }
}
