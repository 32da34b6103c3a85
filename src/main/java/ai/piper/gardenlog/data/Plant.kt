/*
 * Room entity for the plants table, one row per plant. Every column has a default, so a Plant can
 * be built from only the fields that are known, and statusRaw starts at 在养, the first Vocabulary
 * status.
 */
package ai.piper.gardenlog.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Defaults are evaluated on each construction, so each new Plant gets its own id, plantedAt and
 * createdAt unless they are passed in.
 */
@Entity(tableName = "plants")
data class Plant(
    @PrimaryKey
    val id: String = newId(),
    val category: String = "月季",
    val varietyName: String = "",
    val coverPhoto: String? = null,
    val location: String? = null,
    val container: String? = null,
    val quantity: Int? = null,
    val plantedAt: Long = now(),
    val arrivedAt: Long? = null,
    val purchasePrice: Double? = null,
    val purchaseChannel: String? = null,
    val purchaseCondition: String? = null,
    val health: String? = null,
    val statusRaw: String = "在养",
    val awaitingFirstBloom: Boolean = false,
    val cullCandidate: Boolean = false,
    val traitsRaw: String = "{}",
    val profileTagsRaw: String = "{}",
    val notes: String? = null,
    val parentUUID: String? = null,
    val parentNameSnapshot: String? = null,
    val propagationRaw: String = "[]",
    val createdAt: Long = now(),
)
