/*
 * Turns one photo name into a no-argument callback that writes that name into state the caller
 * owns and observes.
 */
package ai.piper.gardenlog.ui

import androidx.compose.runtime.MutableState

/**
 * Invoking it stores this photo name in the shared fullPhoto state.
 */
internal class OpenPhotoAction(
    private val name: String,
    private val fullPhoto: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        fullPhoto.value = name
    }
}
