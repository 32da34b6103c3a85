package ai.piper.gardenlog.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One key-value setting; saving under an existing key replaces its value.
 */
@Entity(tableName = "preferences")
data class Preference(@PrimaryKey val key: String, val value: String)
