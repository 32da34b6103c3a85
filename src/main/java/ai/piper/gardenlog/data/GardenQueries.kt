/*
 * Holds a lookup over lists that are already loaded: it filters entries in memory and never
 * queries the database.
 */
package ai.piper.gardenlog.data

object GardenQueries {
    /**
     * The newest care entry of this type that belongs to any of the plants, or null.
     */
    fun latestCare(type: String, plants: List<Plant>, entries: List<Entry>): Entry? =
        entries.filter { it.kind == "care" && it.typeRaw == type && plants.any(it::belongsTo) }.maxByOrNull { it.date }
}
