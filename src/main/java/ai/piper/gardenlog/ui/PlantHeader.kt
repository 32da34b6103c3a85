/*
 * Draws the 300 dp block at the top of a plant page: the cover photo or a category-tinted leaf
 * icon, two gradients, the category and rating chips, the variety name, a back button, an overflow
 * menu and a change-cover chip. PlantHeader gets everything from its caller: the plant and media
 * store for the picture, the rating to show, MutableState flags for the rating history and the
 * menu, and callbacks for navigation and the menu items. Taps only write those flags or call those
 * callbacks; the cover chip calls add with "cover" and leaves the result to the caller. All
 * children are stacked in one Box, so their order decides which one draws on top and receives
 * taps.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.MediaStore
import ai.piper.gardenlog.data.Plant
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Header for a plant's item in a lazy list. All state and actions come from the caller, so this
 * class holds no state of its own.
 */
internal class PlantHeader(
    private val plant: Plant,
    private val store: MediaStore,
    private val add: (String) -> Unit,
    private val rating: Double?,
    private val ratingHistory: MutableState<Boolean>,
    private val back: () -> Unit,
    private val menu: MutableState<Boolean>,
    private val editTraits: () -> Unit,
    private val editPlant: () -> Unit,
    private val deletePlant: () -> Unit
) {
    /**
     * Recomposes when the plant, the rating or either shared flag changes; menu.value is read here
     * to decide whether the dropdown is expanded.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
            // The bottom layer is the category color at 30% alpha, so a transparent or loading
            // image still shows a tint. TopStart places every child that sets no alignment of its
            // own.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(300.dp)
                    .background(categoryColor(plant.category).copy(0.3f)),
                Alignment.TopStart
            ) {
                // Only a null cover name selects the icon branch; any stored name is sent to the
                // image loader.
                if (plant.coverPhoto != null) {
                    // The stored name goes through store.file before Coil loads it, and Crop fills
                    // the whole 300 dp box, trimming overflow instead of letterboxing.
                    AsyncImage(
                        model = store.file(plant.coverPhoto),
                        contentDescription = "植物封面",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // Without a cover, the leaf icon is centered and drawn in the full category
                    // color over the lighter tint.
                    Icon(
                        Icons.Outlined.Eco,
                        null,
                        Modifier
                            .size(56.dp)
                            .align(Alignment.Center),
                        categoryColor(plant.category)
                    )
                }
                // The dark-to-clear gradient at the top keeps the white back and menu icons
                // readable over a bright photo.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(100.dp)
                        .background(Brush.verticalGradient(listOf(Color.Black.copy(0.45f), Color.Transparent)))
                )
                // The clear-to-dark gradient is behind the white category, rating and name text
                // for the same reason.
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(0.65f))))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The category chip is white text on a pill filled with that category's
                        // color, the same color used for the tint behind the photo.
                        Text(
                            plant.category,
                            Modifier
                                .background(categoryColor(plant.category), CircleShape)
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            Color.White,
                            fontSize = 12.sp
                        )
                        // A null rating hides the chip entirely. A rating of 4.26 is shown as "★
                        // 4.3". The formatting uses the default locale, so the decimal separator
                        // may be a comma.
                        if (rating != null) Text(
                            "★ ${"%.1f".format(rating)}",
                            Modifier.clickable { ratingHistory.value = true },
                            Color.White,
                            fontSize = 12.sp
                        )
                    }
                    // The end padding keeps a long variety name from running under the cover chip
                    // anchored at the bottom-right corner.
                    Text(
                        plant.varietyName,
                        Modifier.padding(end = 70.dp),
                        Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Placed after the image and gradients so the buttons draw on top. The status bar
                // padding keeps them clear of the status bar inset.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 4.dp),
                    Arrangement.SpaceBetween,
                    Alignment.Top
                ) {
                    // back is passed unchanged; this header clears no navigation state itself.
                    IconButton(onClick = back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = Color.White) }
                    // Wrapping the button and menu in one Box anchors the dropdown to the button.
                    Box {
                        // The menu's open state belongs to the caller. Only dismissal closes it
                        // here.
                        IconButton(onClick = { menu.value = true }) { Icon(Icons.Outlined.MoreVert, "更多", tint = Color.White) }
                        // expanded comes straight from the shared flag, so the caller can open or
                        // close the menu as well.
                        DropdownMenu(
                            expanded = menu.value,
                            onDismissRequest = { menu.value = false }) {
                            // Its label warns that trait changes void the timeline. Choosing it
                            // calls editTraits and does not set menu to false here.
                            DropdownMenuItem(
                                text = { Text("特征修改（时间线作废）") },
                                leadingIcon = { Icon(Icons.Outlined.Science, null, tint = MaterialTheme.colorScheme.primary) },
                                onClick = editTraits
                            )
                            // editPlant is called as given, and like the other items it leaves the
                            // menu flag unchanged.
                            DropdownMenuItem(
                                text = { Text("修改植物信息") },
                                leadingIcon = { Icon(Icons.Outlined.Edit, null) },
                                onClick = editPlant
                            )
                            // The error color on the text and icon marks the destructive item;
                            // deletePlant is called directly, so any confirmation step belongs to
                            // the caller.
                            DropdownMenuItem(
                                text = { Text("删除植物", color = MaterialTheme.colorScheme.error) },
                                leadingIcon = { Icon(Icons.Outlined.DeleteOutline, null, tint = MaterialTheme.colorScheme.error) },
                                onClick = deletePlant
                            )
                        }
                    }
                }
                // Drawn last in the Box so it sits above the bottom gradient column and gets the
                // clicks there. The first padding is the outer margin, and clip comes before
                // background and clickable so both the fill and the ripple stay circular.
                Text(
                    "换封面",
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(10.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(0.35f))
                        .clickable { add("cover") }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    Color.White,
                    fontSize = 11.sp
                )
            }
    }

}
