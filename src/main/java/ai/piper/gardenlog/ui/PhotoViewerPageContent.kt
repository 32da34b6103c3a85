/*
 * Renders one zoomable page of the photo viewer. PhotoViewerPage creates an instance with the
 * photo names and media store, then calls it for each pager page with that page's index. Zoom and
 * pan state are kept per photo name and feed a graphics layer, so changing them redraws the image
 * without relayout.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.MediaStore
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import coil.compose.AsyncImage

internal class PhotoViewerPageContent(private val names: List<String>, private val media: MediaStore) {
    @Composable operator fun invoke(pager: PagerScope, index: Int) {
        val name = names[index]
        // Keyed by name, so a different photo in this slot starts at 1x with no offset.
        var scale by remember(name) { mutableFloatStateOf(1f) }
        var offset by remember(name) { mutableStateOf(Offset.Zero) }
        // Pinch zoom is clamped to 1x..5x; panning resets once fully zoomed out
        val transform = rememberTransformableState { zoom, pan, _ ->
            scale = (scale * zoom).coerceIn(1f, 5f)
            // Because scale is clamped first, any pinch below 1x lands on exactly 1f, which makes
            // this equality test reliable.
            offset = if (scale == 1f) Offset.Zero else offset + pan
        }
        val file = media.file(name)
        // Panning is offered to the transform only when zoomed in, so at 1x horizontal drags are
        // left for the pager to switch photos.
        AsyncImage(
            file,
            "照片",
            Modifier.fillMaxSize()
                .transformable(transform, canPan = { scale > 1f })
                // Double tap toggles between 1x and 2x
                .pointerInput(name) { detectTapGestures(onDoubleTap = {
                    scale = if (scale > 1f) 1f else 2f; offset = Offset.Zero
                }) }
                .graphicsLayer {
                    // Scaling applies around the layer's centre, and the offset shifts the scaled
                    // image by that many pixels.
                    scaleX = scale; scaleY = scale; translationX = offset.x; translationY = offset.y
                },
        )
    }
}
