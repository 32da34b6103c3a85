/*
 * Validates plants and entries, then writes them through the DAO and keeps plant records in step
 * with saved log entries. Entry and trait saves run inside Room transactions, so the main write
 * and its follow-up updates to cover photo, bloom flag or category registry commit together.
 */
package ai.piper.gardenlog.data

import androidx.room.withTransaction

class GardenRepository(val db: GardenDatabase) {
    val dao = db.dao()

    suspend fun savePlant(plant: Plant) {
        GardenRules.validate(plant)
        dao.save(plant)
    }

    suspend fun saveEntry(entry: Entry) {
        GardenRules.validate(entry)
        db.withTransaction {
            // Read before the save so the entry's earlier photos are still known; for a new entry
            // this is null and the previous photo list is empty.
            val previous = dao.entries().firstOrNull { it.id == entry.id }
            dao.save(entry)
            // Use the first photo as cover when the plant has none, or replace a cover whose photo was removed.
            if (entry.kind == "log" && entry.plantId != null) {
                dao.plant(entry.plantId)?.let { plant ->
                    val photos = entry.photosRaw.strings()
                    val previousPhotos = previous?.photosRaw?.strings().orEmpty()
                    if (plant.coverPhoto == null && photos.isNotEmpty()) {
                        dao.save(plant.copy(coverPhoto = photos.first()))
                    } else if (previousPhotos.contains(plant.coverPhoto) && plant.coverPhoto !in photos) {
                        dao.save(plant.copy(coverPhoto = photos.firstOrNull()))
                    }
                }
            }
            // The plant is read again so that this copy keeps any cover change saved just above.
            if (entry.kind == "log" && "盛放" in entry.tagsRaw.strings() && entry.plantId != null) {
                dao.plant(entry.plantId)?.let { plant ->
                    dao.save(plant.copy(awaitingFirstBloom = false))
                }
            }
        }
    }

    // Scores and profile are per plant; custom groups belong to the category registry,
    // so both are saved in one transaction.
    suspend fun saveTraits(
        id: String,
        category: String,
        scores: Map<String, Int>,
        profile: Map<String, String>,
        customGroups: Map<String, String>,
    ) {
        // Checked before the transaction, so bad input fails without touching the database.
        require(scores.all { it.key.isNotBlank() && it.value in 1..5 }) { "特性评分需为 1–5 的整数" }
        require(customGroups.all { it.key.isNotBlank() && it.value in setOf("s", "p") }) { "特性分组无效" }
        db.withTransaction {
            val current = dao.plant(id) ?: error("植物已删除，无法保存特性")
            require(current.category == category) { "植物分类已更改，请重新打开特性编辑" }
            val updated = current.copy(
                traitsRaw = gson.toJson(scores),
                profileTagsRaw = gson.toJson(profile.mapValues { it.value.trim() }.filterValues { it.isNotEmpty() }),
            )
            dao.save(updated)
            val key = PlantTraits.registryKey(category)
            // A missing preference starts empty; with +, new customGroups keys overwrite old ones
            // and other keys stay.
            val previous = dao.preferences().firstOrNull { it.key == key }?.value?.let(PlantTraits::textMap).orEmpty()
            dao.save(Preference(key, gson.toJson(previous + customGroups)))
        }
    }
}
