/*
 * Builds a screen for managing plant categories, where the user can rename or move a category,
 * delete it, or pick its cover photo. CategoryManager keeps the selected category, the pending
 * operation, the typed target name and a pending confirmation in saveable state. The per-category
 * cards change that state through callbacks, and the state decides which dialog or page appears.
 * The confirmation dialog is the only place that calls the view model to move or purge, and on
 * completion it calls gone and then dismiss. The cover picker shows photos gathered through
 * plantPhotos.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.GardenState
import ai.piper.gardenlog.GardenViewModel
import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.GardenPresentation
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.jsonRows
import ai.piper.gardenlog.data.stringList
import ai.piper.gardenlog.data.strings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.LocalDate

/**
 * Order matters: the cover photo comes first, then photos from this plant's "log" entries newest
 * first, then each propagation row's "photos". distinct keeps the first occurrence, so a cover
 * that also appears in a log stays at the front.
 */
fun plantPhotos(plant: Plant, entries: List<Entry>): List<String> {
    val collection = listOfNotNull(plant.coverPhoto)
    val logs = entries.filter { it.plantId == plant.id && it.kind == "log" }
        .sortedByDescending { it.date }.flatMap { strings(it.photosRaw) }
    val propagation = jsonRows(plant.propagationRaw).flatMap { value ->
        value.stringList("photos")
    }
    return (collection + logs + propagation).distinct()
}

@Composable
fun CategoryManager(
    state: GardenState, vm: GardenViewModel, busy: Boolean,
    dismiss: () -> Unit, gone: () -> Unit
) {
    // Holds a category name, not an index, so it still identifies the category after groups are
    // recomputed.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    // "rename" and "move" open the name dialog and "cover" opens the photo picker; null shows
    // neither.
    var operation by rememberSaveable { mutableStateOf<String?>(null) }
    var target by rememberSaveable { mutableStateOf("") }
    // Only "delete" is treated as deletion; any other non-null value confirms a move to the
    // trimmed target.
    var confirmation by rememberSaveable { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition from the current plants, categories and this month's
    // number; each pair is a category name with its plants.
    val groups = GardenPresentation.groups(state.plants, state.categories, LocalDate.now().monthValue)

    CollectionPage("整理大类", dismiss) {
        categoryManagerContent(vm, busy, groups, selected, { selected = it }, { target = it }, { operation = it }) {
            confirmation = it
        }
    }
    // Copied to a local val so the smart cast to non-null holds inside the dialog lambdas below.
    val source = selected
    // Rename and move share this dialog, and both confirm with "move", so a rename is carried out
    // by moveCategory.
    if (source != null && operation in listOf("rename", "move")) {
        AlertDialog(
            onDismissRequest = { operation = null },
            title = { Text(if (operation == "rename") "大类改名" else "将所有植物移到") },
            text = {
                Column {
                    Field("目标大类名称", target) { target = it }
                    // For a move, the chips offer every other existing category name, and tapping
                    // one fills the same target as typing.
                    if (operation == "move") ChoiceRow(groups.map { it.first }.filterNot { it == source }, target) { target = it }
                    Text("植物、分类养护记录和心愿单分类会一起迁移。目标已有植物时会合并。")
                }
            },
            confirmButton = {
                TextButton(enabled = !busy && target.trim().isNotEmpty() && target.trim() != source,
                    onClick = { confirmation = "move" }) { confirmLabel() }
            },
            dismissButton = { TextButton({ operation = null }) { cancelLabel() } }
        )
    }
    // This dialog depends on selected as well, so clearing the selection hides a pending
    // confirmation.
    if (source != null && confirmation != null) {
        AlertDialog(
            onDismissRequest = { confirmation = null },
            title = {
                if (confirmation == "delete") {
                    // Counts the plants currently in the category, matched by exact name.
                    Text("删除 $source 及其中 ${state.plants.count { it.category == source }} 盆植物？")
                } else Text("确认移到 ${target.trim()}？")
            },
            text = {
                Text(
                    if (confirmation == "delete") {
                        "植物及其记录会删除；心愿单条目保留，只清除分类。若要保留植物，请取消并选择「移到别类」。"
                    } else {
                        "将迁移这个大类的全部植物和分类记录，已有的目标分类会合并。"
                    }
                )
            },
            confirmButton = {
                TextButton(enabled = !busy, onClick = {
                    val delete = confirmation == "delete"
                    confirmation = null
                    operation = null
                    if (delete) vm.purgeCategory(source) { gone(); dismiss() }
                    else vm.moveCategory(source, target) { gone(); dismiss() }
                }) { deleteLabel() }
            },
            dismissButton = { TextButton({ confirmation = null }) { cancelLabel() } }
        )
    }
    // Pools the photos of every plant in the category and removes duplicates shared between
    // plants; the reset action passes null as the cover.
    if (source != null && operation == "cover") {
        val photos = state.plants.filter { it.category == source }.flatMap { plantPhotos(it, state.entries) }.distinct()
        PhotoSelectionPage("$source · 封面", photos, vm, { operation = null }, { vm.categoryCover(source, null) { operation = null } }) {
            vm.categoryCover(source, it) { operation = null }
        }
    }
}

// One card per category, in the order of groups.
@Composable
private fun ColumnScope.categoryManagerContent(vm: GardenViewModel, busy: Boolean, groups: List<Pair<String, List<Plant>>>, selected: String?,
    select: (String) -> Unit, target: (String) -> Unit, operation: (String) -> Unit, confirm: (String) -> Unit
) {
    // Each card also receives the full groups list and its own index.
    groups.forEachIndexed { index, (name, plants) ->
        Card { CategoryCardContent(name, plants, groups, index, vm, busy, select, target, operation, confirm) }
    }
}

@Composable private fun confirmLabel() = Text("确定")

@Composable private fun cancelLabel() = Text("取消")

@Composable private fun deleteLabel() = Text("删除", color = MaterialTheme.colorScheme.error)

@Composable private fun resetLabel() = Text("恢复默认")

@Composable
fun PhotoSelectionPage(title: String, photos: List<String>, vm: GardenViewModel, dismiss: () -> Unit,
    reset: (() -> Unit)? = null, select: (String) -> Unit
) {
    CollectionPage(title, dismiss) {
        // The reset button appears only when a reset callback is given.
        reset?.let { TextButton(onClick = it) { resetLabel() } }
        // With no photos, this message shows and the loop below adds no rows.
        if (photos.isEmpty()) Text("还没有照片，先添加照片记录。")
        photos.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                row.forEach {
                    Photo(it, vm.media, Modifier.weight(1f).aspectRatio(1f).clickable { select(it) })
                }
                // Pads the last row with empty weighted cells so its photos stay the same size as
                // those in full rows, for example 1 photo plus 2 spacers.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
