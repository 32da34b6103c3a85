/*
 * Draws the timeline header row: a title and a pill of three tabs bound to a shared mode state.
 * Tapping a tab writes its label into mode. Each recomposition reads mode.value to choose the
 * highlighted tab. The owner of mode and this row therefore stay in step without any callback.
 */
package ai.piper.gardenlog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The mode value is the tab label itself, so renaming a label changes the stored value. If mode
 * holds anything outside the three labels, no tab shows as selected.
 */
internal class ModeTabs(private val mode: MutableState<String>) {
    @Composable
    fun invoke(receiver: LazyItemScope) {
        with(receiver) {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title the leftover width, which pushes the tab pill to the
                // row's end.
                Text("时间线", modifier = Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                // The pill is the primary color at 9% alpha drawn in a circle shape, and its 3 dp
                // padding insets the tabs from its edge.
                Row(Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.09f), CircleShape).padding(3.dp)) {
                    // The list order sets the tabs from left to right. The selected tab gets a
                    // surface fill and primary text. The others stay transparent with
                    // onSurfaceVariant text, so the selection reads as a chip inside the pill.
                    listOf("台账", "成长", "照片").forEach { tab ->
                        val selected = mode.value == tab
                        // Clipping before background and clickable keeps the fill and ripple
                        // inside the circle. Padding placed last still counts as tap area.
                        Text(
                            tab,
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(if (selected) MaterialTheme.colorScheme.surface else Color.Transparent)
                                .clickable { mode.value = tab }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}
