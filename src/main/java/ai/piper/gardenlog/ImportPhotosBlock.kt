/*
 * Imports each photo into media storage, appending each returned name to the caller's list as it
 * goes.
 */
package ai.piper.gardenlog

import android.net.Uri

internal suspend fun GardenViewModel.importPhotosBlock(
    uris: List<Uri>,
    result: MutableList<String>,
    removeCameraSource: Boolean
) {
    try {
        uris.forEach { result.add(media.importPhoto(it)) }
    } catch (error: Exception) {
        // Remove the photos already copied before the failure
        result.forEach { media.file(it).delete() }
        throw error
    } finally {
        // Runs on success and on failure alike.
        if (removeCameraSource) uris.forEach { discardCamera(it) }
    }
}
