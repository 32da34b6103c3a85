package ai.piper.gardenlog

import ai.piper.gardenlog.data.Category
import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.Plant

/**
 * Single immutable snapshot of the garden's plants, entries, preferences and categories.
 */
data class GardenState(
    val plants: List<Plant> = emptyList(),
    val entries: List<Entry> = emptyList(),
    val prefs: Map<String, String> = emptyMap(),
    val loaded: Boolean = false,
    // The category taxonomy.
    val categories: List<Category> = emptyList(),
)
