/*
 * Room data access for plants, entries, categories and preferences: Flow queries re-emit whenever
 * their table changes, and suspend functions do one-shot reads and writes. Every insert uses
 * REPLACE, so saving an existing primary key overwrites that row instead of failing.
 */
package ai.piper.gardenlog.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GardenDao {
    /**
     * Newest updatedAt first.
     */
    @Query("SELECT * FROM Plant ORDER BY updatedAt DESC") fun observePlants(): Flow<List<Plant>>
    /**
     * Oldest planting first.
     */
    @Query("SELECT * FROM Plant ORDER BY plantedAt ASC") suspend fun plants(): List<Plant>
    @Query("SELECT * FROM Plant WHERE id=:id") suspend fun plant(id: String): Plant?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(plant: Plant)
    /**
     * Room matches the row to delete by primary key only.
     */
    @Delete suspend fun delete(plant: Plant)
    @Query("SELECT * FROM Entry ORDER BY date DESC") fun observeEntries(): Flow<List<Entry>>
    /**
     * Ascending by date, the reverse of observeEntries.
     */
    @Query("SELECT * FROM Entry ORDER BY date ASC") suspend fun entries(): List<Entry>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(entry: Entry)
    @Delete suspend fun delete(entry: Entry)
    /**
     * SQLite sorts NULL sortIndex before any number in ascending order; equal indexes fall back to
     * name order.
     */
    @Query("SELECT * FROM Category ORDER BY sortIndex ASC, name ASC") fun observeCategories(): Flow<List<Category>>
    @Query("SELECT * FROM Category ORDER BY sortIndex ASC, name ASC") suspend fun categories(): List<Category>
    /**
     * Same replace-on-conflict insert as save(category).
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(category: Category)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(category: Category)
    @Query("DELETE FROM Category WHERE name=:name") suspend fun deleteCategory(name: String)
    @Query("SELECT * FROM Preference") fun observePreferences(): Flow<List<Preference>>
    @Query("SELECT * FROM Preference") suspend fun preferences(): List<Preference>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(preference: Preference)
    /**
     * key is backquoted because KEY is an SQL keyword.
     */
    @Query("DELETE FROM Preference WHERE `key`=:key") suspend fun deletePreference(key: String)
}
