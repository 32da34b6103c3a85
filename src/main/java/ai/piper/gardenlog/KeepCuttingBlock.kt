/*
 * Hands the cutting details for a mother plant to the repository and returns the resulting Plant.
 */
package ai.piper.gardenlog

import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.keepCutting

internal suspend fun GardenViewModel.keepCuttingBlock(motherId: String, container: String?, location: String?, day: Long, note: String?): Plant =
    repository.keepCutting(motherId, container, location, day, note)
