/*
 * Extension functions on GardenRepository that edit garden data inside Room transactions. The data
 * covers wishlist rows kept as a JSON array in the "wishlist" preference, propagation blocks kept
 * as JSON on a plant, categories, care and log entries, and new plants. The JSON helpers at the
 * top parse stored arrays and read fields, and rows are matched by rowId. Each public operation
 * reads current state and then writes inside db.withTransaction, so its checks and writes commit
 * or roll back together.
 */
package ai.piper.gardenlog.data

import androidx.room.withTransaction
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

/**
 * Every array element must be a JSON object, otherwise Gson throws; "[]" gives an empty list.
 */
fun jsonRows(raw: String): List<JsonObject> =
    JsonParser.parseString(raw).asJsonArray.map { it.asJsonObject }

/**
 * A missing key and a JSON null both give null; a number comes back as its text, such as 3 giving
 * "3".
 */
fun JsonObject.text(key: String): String? =
    get(key)?.takeUnless { it.isJsonNull }?.asString

// Rows without an id get a stable one derived from their content.
fun JsonObject.rowId(): String =
    text("id") ?: UUID.nameUUIDFromBytes(toString().toByteArray()).toString()

/**
 * A missing or null key gives an empty list rather than null.
 */
fun JsonObject.stringList(key: String): List<String> =
    get(key)?.takeUnless { it.isJsonNull }?.asJsonArray?.map { it.asString }.orEmpty()

/**
 * A value of "12" gives 12, while "1.5" or non-numeric text gives null.
 */
fun JsonObject.intValue(key: String): Int? =
    text(key)?.toIntOrNull()

/**
 * Edits the wishlist by row. A null row deletes the matching row, and a null originalId adds a new
 * one. A row without an id gets a content-derived rowId, so callers must pass the rowId taken
 * before the row was edited.
 */
suspend fun GardenRepository.saveWish(row: JsonObject?, originalId: String?) = db.withTransaction {
    val rows = dao.preferences().firstOrNull { it.key == "wishlist" }
        ?.value?.let(::jsonRows).orEmpty().toMutableList()
    // rowId is never null, so a null originalId always yields -1 here.
    val index = rows.indexOfFirst { it.rowId() == originalId }
    if (originalId != null && index < 0) throw IllegalArgumentException("心愿已删除，请重新打开")
    if (row == null) {
        if (index >= 0) rows.removeAt(index)
    } else {
        if (row.text("varietyName").isNullOrBlank()) throw IllegalArgumentException("请填写品种名称")
        // Price text that does not parse is not checked. "NaN" and "Infinity" parse, and isFinite
        // rejects them.
        row.text("price")?.toDoubleOrNull()?.let { price ->
            if (!price.isFinite() || price < 0) throw IllegalArgumentException("价格不能为负数")
        }
        // An edit keeps the row's position, and a new row goes at the end.
        if (index >= 0) rows[index] = row else rows += row
    }
    dao.save(Preference("wishlist", gson.toJson(rows)))
}

/**
 * Moves a wish into the garden. Both checks run before savePlant, so a failure leaves the wishlist
 * and plants unchanged.
 */
suspend fun GardenRepository.buyWish(id: String, plant: Plant) = db.withTransaction {
    val rows = dao.preferences().firstOrNull { it.key == "wishlist" }
        ?.value?.let(::jsonRows).orEmpty()
    if (rows.none { it.rowId() == id }) throw IllegalArgumentException("心愿已删除或已经入园")
    if (dao.plant(plant.id) != null) throw IllegalArgumentException("植物已经存在")
    savePlant(plant)
    val next = rows.filterNot { it.rowId() == id }
    dao.save(Preference("wishlist", gson.toJson(next)))
}

/**
 * Uses the same add, edit and delete rules as saveWish, but on the plant's propagationRaw. It has
 * no transaction of its own, so callers supply one.
 */
private suspend fun GardenRepository.savePropagationBlock(
    plantId: String,
    originalId: String?,
    row: JsonObject?,
) {
    val plant = dao.plant(plantId) ?: error("植物已删除")
    val rows = jsonRows(plant.propagationRaw).toMutableList()
    val index = rows.indexOfFirst { it.rowId() == originalId }
    if (originalId != null && index < 0) throw IllegalArgumentException("扦插块已删除，请重新打开")
    // A null row deletes the record with originalId.
    if (row == null) {
        if (index >= 0) rows.removeAt(index)
    } else {
        row.text("blockName")?.takeIf(String::isNotBlank)?.let { name ->
            val duplicate = rows.indexOfFirst { it.rowId() != originalId && it.text("blockName") == name }
            if (duplicate >= 0) throw IllegalArgumentException("繁殖分组名称已存在")
        }
        if (index >= 0) rows[index] = row else rows += row
    }
    dao.save(plant.copy(propagationRaw = gson.toJson(rows)))
}

suspend fun GardenRepository.savePropagation(
    plantId: String,
    row: JsonObject?,
    originalId: String?,
) = db.withTransaction {
    savePropagationBlock(plantId, originalId, row)
}

/**
 * Builds a single new plant from the mother's category, name, cover and traits, records the mother
 * as parent, and saves it in the same transaction as the lookup.
 */
suspend fun GardenRepository.keepCutting(
    motherId: String, container: String?, location: String?, day: Long, note: String?,
): Plant = db.withTransaction {
    val mother = dao.plant(motherId) ?: error("母株已删除")
    Plant(
        category = mother.category, varietyName = mother.varietyName,
        coverPhoto = mother.coverPhoto, location = location,
        container = container, quantity = 1, plantedAt = day,
        traitsRaw = mother.traitsRaw, profileTagsRaw = mother.profileTagsRaw, notes = note,
        parentUUID = mother.id,
        parentNameSnapshot = mother.varietyName,
    ).also { savePlant(it) }
}

/**
 * Renames a category everywhere it appears: plants, category-scoped care entries, wishlist rows,
 * the category record and its traits registry entry.
 */
suspend fun GardenRepository.moveCategory(from: String, toRaw: String) = db.withTransaction {
    val to = toRaw.trim()
    require(to.isNotEmpty() && to != from) { "请输入不同的大类名称" }
    dao.plants().filter { it.category == from }.forEach { dao.save(it.copy(category = to)) }
    dao.entries().filter { it.kind == "care" && it.scopeRaw == "大类" && it.category == from }
        .forEach { dao.save(it.copy(category = to)) }
    val preferences = dao.preferences().associate { it.key to it.value }
    // A missing wishlist is read as empty, and "[]" is still written back.
    val wishes = jsonRows(preferences["wishlist"] ?: "[]")
    // addProperty changes the objects held in wishes, so the save below serialises the renamed
    // rows.
    wishes.filter { it.text("category") == from }.forEach { it.addProperty("category", to) }
    dao.save(Preference("wishlist", gson.toJson(wishes)))
    val categories = dao.categories()
    // The old record is renamed only when no record named `to` exists, which keeps its sort index
    // and cover. Otherwise the existing `to` record stays, and deleteCategory drops the old one.
    if (categories.none { it.name == to }) categories.firstOrNull { it.name == from }?.let {
        dao.save(it.copy(name = to))
    }
    dao.deleteCategory(from)
    // For example, old {a, b} merged with new {b} keeps a from the old map and b from the new one.
    val oldKey = PlantTraits.registryKey(from); val newKey = PlantTraits.registryKey(to)
    // Entries already stored under the new name win over the moved ones.
    val traits = preferences[oldKey]?.let(PlantTraits::textMap).orEmpty() +
        preferences[newKey]?.let(PlantTraits::textMap).orEmpty()
    // The old key is deleted even when there was nothing to move.
    if (traits.isNotEmpty()) dao.save(Preference(newKey, gson.toJson(traits)))
    dao.deletePreference(oldKey)
}

/**
 * Deletes every plant in the category along with its entries. Wishlist rows are kept but lose
 * their category field.
 */
suspend fun GardenRepository.purgeCategory(name: String) = db.withTransaction {
    // The plants go with their own records, as a single plant's delete does.
    val plants = dao.plants().filter { it.category == name }.onEach { dao.delete(it) }.map { it.id }
    dao.entries().filter { it.plantId in plants || (it.kind == "care" && it.scopeRaw == "大类" && it.category == name) }
        .forEach { dao.delete(it) }
    val wishes = dao.preferences().firstOrNull { it.key == "wishlist" }?.value?.let(::jsonRows).orEmpty()
    wishes.filter { it.text("category") == name }.forEach { it.remove("category") }
    dao.save(Preference("wishlist", gson.toJson(wishes)))
    dao.deleteCategory(name)
    dao.deletePreference(PlantTraits.registryKey(name))
}

/**
 * A null list clears every sortIndex. A list such as ["B","A","B"] becomes B=0, A=1 and creates
 * records for unknown names. Categories that are not listed keep their old index.
 */
suspend fun GardenRepository.orderCategories(names: List<String>?) = db.withTransaction {
    val existing = dao.categories().associateBy { it.name }
    if (names == null) existing.values.forEach { dao.save(it.copy(sortIndex = null)) }
    else names.distinct().forEachIndexed { index, name ->
        val current = existing[name] ?: Category(name = name)
        dao.save(current.copy(sortIndex = index))
    }
}

// A null file resets the category to its automatic cover.
suspend fun GardenRepository.setCategoryCover(name: String, file: String?) = db.withTransaction {
    val current = dao.categories().firstOrNull { it.name == name } ?: Category(name = name)
    dao.save(current.copy(coverPhoto = file))
}

/**
 * An existing entry may change only its content, not its scope or targets. A non-empty plantIds
 * fans a new entry out into one "单盆" copy per plant, each with a fresh id.
 */
suspend fun GardenRepository.saveCare(entry: Entry, newContainer: String?, plantIds: List<String> = emptyList()) = db.withTransaction {
    val existing = dao.entries().firstOrNull { it.id == entry.id }
    if (existing != null && (
            entry.scopeRaw != existing.scopeRaw || entry.plantId != existing.plantId || entry.category != existing.category ||
                plantIds.isNotEmpty()
        )) {
        throw IllegalArgumentException("已有养护记录不能改变作用范围")
    }
    if (existing?.typeRaw == "换盆" && entry.typeRaw != "换盆") {
        throw IllegalArgumentException("换盆记录不能修改类型")
    }
    // An empty plantIds list gives a single target, entry.plantId, which may be null.
    val targets = plantIds.distinct().ifEmpty { listOf(entry.plantId) }
    targets.forEach { plantId ->
        var target = if (plantIds.isEmpty()) entry else entry.copy(
            id = newId(), plantId = plantId, scopeRaw = "单盆",
        )
    // The container changes only for a new "换盆" entry with a non-blank container. For example, a
    // null container, newContainer "12cm" and note "watered" give the note "原盆 → 12cm；watered".
    if (existing == null && entry.typeRaw == "换盆" && !newContainer.isNullOrBlank()) {
        if (target.scopeRaw != "单盆" || plantId == null) {
            throw IllegalArgumentException("换盆更新容器需要选择植物")
        }
        val plant = dao.plant(plantId) ?: error("植物已删除")
        val old = plant.container ?: "原盆"
        val notes = listOfNotNull("$old → $newContainer", entry.note).joinToString("；")
        target = target.copy(note = notes)
        dao.save(plant.copy(container = newContainer))
    }
        saveEntry(target)
    }
}

suspend fun GardenRepository.deleteEntry(entry: Entry) = db.withTransaction {
    dao.delete(entry)
    if (entry.kind == "log" && entry.plantId != null) {
        val plant = dao.plant(entry.plantId) ?: return@withTransaction
        // The cover came from this entry, so pick the newest remaining log photo instead.
        if (strings(entry.photosRaw).contains(plant.coverPhoto)) {
            // The entry is already deleted, so it is excluded here. If no log photos remain, the
            // cover becomes null.
            val newCover = dao.entries().filter { it.kind == "log" && it.plantId == plant.id }
                .sortedByDescending { it.date }.flatMap { strings(it.photosRaw) }.firstOrNull()
            dao.save(plant.copy(coverPhoto = newCover))
        }
    }
}

suspend fun GardenRepository.savePlantBundle(
    plant: Plant,
    photos: List<String>,
    stars: Int?,
    groups: Map<String, String>,
    wishId: String? = null,
) = db.withTransaction {
    // isNew must be read before saving, because photos and stars are recorded only for plants that
    // did not exist. With a wishId, buyWish throws for an existing plant.
    val isNew = dao.plant(plant.id) == null
    if (wishId != null) buyWish(wishId, plant) else savePlant(plant)
    if (groups.isNotEmpty()) saveTraits(
        plant.id, plant.category,
        PlantTraits.scores(plant.traitsRaw), PlantTraits.textMap(plant.profileTagsRaw), groups,
    )
    // The first log and the rating use arrivedAt, falling back to plantedAt.
    if (isNew && photos.isNotEmpty()) saveEntry(Entry(kind = "log", plantId = plant.id,
        date = plant.arrivedAt ?: plant.plantedAt, photosRaw = gson.toJson(photos)))
    if (isNew && stars != null) saveEntry(Entry(kind = "rating", plantId = plant.id,
        date = plant.arrivedAt ?: plant.plantedAt, stars = stars))
}
