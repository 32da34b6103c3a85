/*
 * Draws one look-back card in a lazy list. LookBackCard provides the card and its tap handler.
 * PhotoItemContent fills the card with the entry's first photo, its date from displayDate and its
 * note. The card's only outside effect is writing a photo name into the fullPhoto state that it
 * shares with the screen.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.MediaStore
import ai.piper.gardenlog.data.strings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders one entry card in the lazy list. It only writes the shared fullPhoto state, leaving
 * display of the photo to whatever observes that state.
 */
internal class LookBackCard(
    private val memory: Entry,
    private val fullPhoto: MutableState<String?>,
    private val media: MediaStore,
) {
    @Composable
    fun invoke(receiver: LazyItemScope) {
        // strings(memory.photosRaw) must be non-empty, because first() throws on an empty list
        // when the card is tapped.
        with(receiver) {
            // Tapping the card shows the entry's first photo.
            Card(Modifier.padding(16.dp).fillMaxWidth().clickable { fullPhoto.value = strings(memory.photosRaw).first() }, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                PhotoItemContent(memory, media)
            }
        }
    }
}

// The look-back memory: its first photo, its date and its note.
@Composable
private fun PhotoItemContent(memory: Entry, media: MediaStore) {
    // The card and the tap handler both read the first stored photo, so the enlarged view shows
    // the same picture as the card.
    Photo(strings(memory.photosRaw).first(), media, Modifier.fillMaxWidth().height(180.dp))
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("回看", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
        Text(displayDate(memory.date), color = INK2, fontSize = 12.sp)
        // A null or blank note adds no line, and the card then ends at the date.
        memory.note?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 13.sp) }
    }
}
