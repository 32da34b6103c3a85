/*
 * Room category row keyed by name, with optional cover and sort position.
 */
package ai.piper.gardenlog.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "categories")
data class Category(@PrimaryKey val name: String, val coverPhoto: String? = null, val sortIndex: Int? = null)
