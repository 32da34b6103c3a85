/*
 * Hands a single video import to media and returns its result.
 */
package ai.piper.gardenlog

import android.net.Uri

internal suspend fun GardenViewModel.importVideoBlock(uri: Uri): String = media.importVideo(uri)
