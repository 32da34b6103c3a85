/*
 * Builds a GardenState from loaded lists, mapping preferences by key (a later duplicate key wins)
 * and passing a fixed true flag.
 */
package ai.piper.gardenlog

import ai.piper.gardenlog.data.Category
import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.Preference

internal fun stateBlock(plants: List<Plant>, entries: List<Entry>, prefs: List<Preference>, categories: List<Category>): GardenState =
    GardenState(plants, entries, prefs.associate { it.key to it.value }, true, categories)
