/*
 * Calls the suspending block directly and returns whatever it returns.
 */
package ai.piper.gardenlog

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.performBlock(block: suspend () -> Unit) = block()
