/*
 * Room row for a dated log or care entry, with photos and tags kept as JSON array text. belongsTo
 * decides whether an entry applies to a plant: normally by plantId, but for wider-scope care
 * entries by planting day and scope.
 */
package ai.piper.gardenlog.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.time.ZoneId

@Entity(tableName = "entries")
data class Entry(
    @PrimaryKey
    val id: String = newId(),
    val kind: String = "log",
    val plantId: String? = null,
    val date: Long = now(),
    val note: String? = null,
    val photosRaw: String = "[]",
    val tagsRaw: String = "[]",
    val videoFileName: String? = null,
    val stars: Int? = null,
    val typeRaw: String? = null,
    val scopeRaw: String = "单盆",
    val category: String? = null,
) {
    // Care entries for the whole garden or a category apply to plants planted on or before the entry's day.
    fun belongsTo(plant: Plant, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        // Non-care entries, and care entries in the single-pot scope, match only on plantId.
        if (kind != "care" || scopeRaw == "单盆") return plantId == plant.id
        // Both instants become calendar days in the given zone, so time of day is ignored: an
        // entry made on the planting day still counts.
        val planted = Instant.ofEpochMilli(plant.plantedAt).atZone(zone).toLocalDate()
        val dayOfEvent = Instant.ofEpochMilli(date).atZone(zone).toLocalDate()
        if (dayOfEvent.isBefore(planted)) return false
        // Any scope value other than the whole-garden or category ones yields false here.
        return scopeRaw == "全园" || (scopeRaw == "大类" && category == plant.category)
    }
}
