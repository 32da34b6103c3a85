package ai.piper.gardenlog.ui

import ai.piper.gardenlog.data.MediaStore
import android.content.Context
import java.io.File

// Captions are paged 20 per poster, matching the current page
private suspend fun posterFile(
    context: Context,
    title: String,
    subtitle: String,
    pages: List<List<String>>,
    current: Int,
    media: MediaStore,
    signature: String,
    captions: List<String>,
): File =
    ShareImages.poster(context, title, subtitle, pages[current], media, signature, captions.drop(current * 20).take(20))
