/*
 * Draws one category's card in the category manager: a header with the name, the plant count and
 * up/down arrows, and below it a row of action buttons. Reordering goes straight to
 * model.orderCategories with the full list of names taken from groups. The other buttons only set
 * state the caller holds, through select, target, operation and confirm, and the caller acts on
 * that state. index must be this category's position in groups, because both swaps rely on it.
 * Every button is disabled while busy.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.GardenViewModel
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.Vocabulary
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Pair

// Card content for one category: header with reorder arrows (move within the
// category list), and row actions (rename / cover / move / delete).
@Composable
internal fun ColumnScope.CategoryCardContent(
    name: String,
    plants: List<Plant>,
    groups: List<Pair<String, List<Plant>>>,
    index: Int,
    model: GardenViewModel,
    busy: Boolean,
    select: (String) -> Unit,
    target: (String) -> Unit,
    operation: (String) -> Unit,
    confirm: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // weight(1f) on the title gives it the width left over after the two arrow buttons.
        Row(verticalAlignment = Alignment.Top) {
            Text("$name · ${plants.size} 盆", modifier = Modifier.weight(1f))
            // Sends the whole category order with this entry swapped one place earlier. For
            // example, [A, B, C] at index 1 becomes [B, A, C]. The button is enabled only when
            // index > 0, so the swap never reaches -1, which would make Collections.swap throw.
            IconButton(onClick = { model.orderCategories(groups.map { it.first }.toMutableList().apply { java.util.Collections.swap(this, index, index-1) }) }, enabled = !busy && index > 0) {
                MoveUpIcon(name)
            }
            // Mirror of the move-up swap. It is enabled only below lastIndex, so index+1 stays in
            // range.
            IconButton(onClick = { model.orderCategories(groups.map { it.first }.toMutableList().apply { java.util.Collections.swap(this, index, index+1) }) }, enabled = !busy && index < groups.lastIndex) {
                MoveDownIcon(name)
            }
        }
        // Each action calls select(name) first, so the chosen category is already set by the time
        // operation or confirm changes.
        Row(verticalAlignment = Alignment.Top) {
            // Built-in names from Vocabulary.categories cannot be renamed. The target is prefilled
            // with the current name.
            TextButton(onClick = { select(name); target(name); operation("rename") }, enabled = !busy && name !in Vocabulary.categories) {
                RenameLabel()
            }
            // Cover leaves target as it was, unlike rename and move, which each set it.
            TextButton(onClick = { select(name); operation("cover") }, enabled = !busy) {
                CoverLabel()
            }
            // Clears the target so no destination category is preselected.
            TextButton(onClick = { select(name); target(""); operation("move") }, enabled = !busy) {
                MoveLabel()
            }
            // Delete sets only confirm and leaves operation unchanged.
            TextButton(onClick = { select(name); confirm("delete") }, enabled = !busy) {
                DeleteLabel()
            }
        }
    }
}

/**
 * The content descriptions include the category name, so accessibility services can tell each
 * card's arrows apart.
 */
@Composable private fun MoveUpIcon(name: String) = Icon(Icons.Default.KeyboardArrowUp, "上移 $name")

@Composable private fun MoveDownIcon(name: String) = Icon(Icons.Default.KeyboardArrowDown, "下移 $name")

@Composable private fun RenameLabel() = Text("改名")

@Composable private fun CoverLabel() = Text("封面")

@Composable private fun MoveLabel() = Text("移到别类")

/**
 * Delete is drawn in the theme's error color to mark it as destructive.
 */
@Composable private fun DeleteLabel() = Text("删除", color = MaterialTheme.colorScheme.error)
