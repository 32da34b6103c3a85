/*
 * Converts garden data to and from one versioned JSON backup and checks backups before they are
 * used. encode builds a single tree from plants, entries, categories and prefs: each plant's log
 * and rating entries are nested under that plant, and care entries go in a top-level list. decode
 * reads the same shape back into Plant, Entry and Category objects, normalizing ids and validating
 * through GardenRules and PlantTraits, and throws on the first invalid value. mediaNames lists the
 * media files a decoded backup refers to, and careSignature gives a comparable key for a care
 * entry.
 */
package ai.piper.gardenlog.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import kotlin.math.abs

/** Backup schema v3 encoder and decoder. */
object BackupCodec {

    /**
     * Entries are sorted by kind. "log" and "rating" entries appear only under the plant whose id
     * matches their plantId, and "care" entries appear once at the top level. Entries of any other
     * kind, and logs or ratings whose plant is not in plants, are not written. Each filter scans
     * all entries once per plant.
     */
    fun encode(
        plants: List<Plant>,
        entries: List<Entry>,
        categories: List<Category>,
        prefs: Map<String, String>,
    ): String {
        val root = JsonObject().apply {
            addProperty("version", 3)
            addProperty("exportedAt", iso(now()))
            // A missing garden name gets a default name, and a missing garden type becomes empty.
            addProperty("gardenName", prefs["gardenName"] ?: "我的花园")
            addProperty("gardenType", prefs["gardenType"].orEmpty())
            // The wishlist pref holds JSON text and is embedded as a parsed value, not as a quoted
            // string. A missing pref becomes an empty array, and text that is not valid JSON makes
            // encode throw.
            add("wishlist", JsonParser.parseString(prefs["wishlist"] ?: "[]"))
            add("categories", gson.toJsonTree(categories))
            add("traitGroups", JsonObject().apply {
                // Each pref key starting with the registry prefix is written without the prefix.
                // decode turns these names back into keys through PlantTraits.registryKey.
                prefs.filterKeys { it.startsWith(PlantTraits.registryPrefix) }
                    .forEach { (key, value) -> add(key.removePrefix(PlantTraits.registryPrefix), JsonParser.parseString(value)) }
            })
            add("plants", JsonArray().apply {
                plants.forEach { plant ->
                    add(JsonObject().apply {
                        addProperty("id", plant.id)
                        addProperty("category", plant.category)
                        addProperty("varietyName", plant.varietyName)
                        addProperty("statusRaw", plant.statusRaw)
                        addProperty("coverPhoto", plant.coverPhoto)
                        addProperty("location", plant.location)
                        addProperty("container", plant.container)
                        addProperty("quantity", plant.quantity)
                        addProperty("plantedAt", iso(plant.plantedAt))
                        // arrivedAt may be null. decode's helpers treat a missing key and a JSON
                        // null alike, so either form reads back as absent.
                        addProperty("arrivedAt", plant.arrivedAt?.let(::iso))
                        addProperty("purchasePrice", plant.purchasePrice)
                        addProperty("purchaseChannel", plant.purchaseChannel)
                        addProperty("purchaseCondition", plant.purchaseCondition)
                        addProperty("health", plant.health)
                        addProperty("awaitingFirstBloom", plant.awaitingFirstBloom)
                        addProperty("cullCandidate", plant.cullCandidate)
                        addProperty("notes", plant.notes)
                        addProperty("parentUUID", plant.parentUUID)
                        addProperty("parentNameSnapshot", plant.parentNameSnapshot)
                        addProperty("createdAt", iso(plant.createdAt))
                        // These raw fields hold JSON text and are embedded parsed. Malformed text
                        // makes the whole export throw.
                        add("traits", JsonParser.parseString(plant.traitsRaw))
                        add("profileTags", JsonParser.parseString(plant.profileTagsRaw))
                        add("propagationLogs", JsonParser.parseString(plant.propagationRaw))
                        add("logs", JsonArray().apply {
                            entries.filter { it.plantId == plant.id && it.kind == "log" }.forEach { entry ->
                                add(JsonObject().apply {
                                    addProperty("date", iso(entry.date))
                                    addProperty("note", entry.note)
                                    addProperty("videoFileName", entry.videoFileName)
                                    add("tags", JsonParser.parseString(entry.tagsRaw))
                                    add("photos", JsonParser.parseString(entry.photosRaw))
                                })
                            }
                        })
                        add("ratings", JsonArray().apply {
                            entries.filter { it.plantId == plant.id && it.kind == "rating" }.forEach { entry ->
                                add(JsonObject().apply {
                                    addProperty("date", iso(entry.date))
                                    addProperty("stars", entry.stars)
                                    addProperty("note", entry.note)
                                })
                            }
                        })
                    })
                }
            })
            add("careEvents", JsonArray().apply {
                entries.filter { it.kind == "care" }.forEach { entry ->
                    add(JsonObject().apply {
                        addProperty("typeRaw", entry.typeRaw)
                        addProperty("date", iso(entry.date))
                        addProperty("scopeRaw", entry.scopeRaw)
                        addProperty("category", entry.category)
                        addProperty("plantID", entry.plantId)
                        addProperty("note", entry.note)
                        // This is a display copy of the variety name and decode never reads it. It
                        // is null when the entry has no plantId or the id matches no plant.
                        addProperty("plantVariety", plants.firstOrNull { it.id == entry.plantId }?.varietyName)
                    })
                }
            })
        }
        return gson.toJson(root)
    }

    fun decode(json: String): DecodedBackup {
        val root = JsonParser.parseString(json).asJsonObject
        // A backup without a version counts as version 1, and any version outside 1..3 is
        // rejected.
        val version = root.integer("version") ?: 1
        require(version in 1..3) { "此备份版本暂不支持，请更新应用" }
        val plantArray = root.getAsJsonArray("plants") ?: error("备份缺少 plants")
        // The size cap is checked before any plant is parsed.
        require(plantArray.size() <= 50_000) { "备份植物数量过多" }
        val importedEntries = mutableListOf<Entry>()
        val plants = plantArray.map { raw ->
            val item = raw.asJsonObject
            // UUID.fromString throws on a malformed id. The round trip gives a single spelling, so
            // the same UUID written in upper case and in lower case yields equal ids, and the
            // duplicate check further down catches it.
            val id = canonicalId(item.required("id"))
            // Arguments are positional and must follow Plant's parameter order. traits and
            // profileTags must be JSON objects when present. A missing createdAt falls back to
            // plantedAt.
            val plant = Plant(
                id, item.required("category"), item.required("varietyName"), item.text("coverPhoto"),
                item.text("location"), item.text("container"), item.integer("quantity"),
                timestamp(item.required("plantedAt")), item.text("arrivedAt")?.let(::timestamp),
                item.number("purchasePrice"), item.text("purchaseChannel"), item.text("purchaseCondition"),
                item.text("health"), item.text("statusRaw") ?: "在养",
                item.bool("awaitingFirstBloom"), item.bool("cullCandidate"),
                item.getAsJsonObject("traits")?.toString() ?: "{}", item.getAsJsonObject("profileTags")?.toString() ?: "{}",
                item.text("notes"), item.text("parentUUID")?.let(::canonicalId), item.text("parentNameSnapshot"),
                item.array("propagationLogs").toString(), item.text("createdAt")?.let(::timestamp) ?: timestamp(item.required("plantedAt")),
            )
            GardenRules.validate(plant)
            PlantTraits.scores(plant.traitsRaw) // Called only to validate the trait payload.
            // Logs and ratings take the canonical id of the plant they are nested under, because
            // they carry no id of their own.
            item.array("logs").forEach { element ->
                val log = element.asJsonObject
                importedEntries += Entry(kind = "log", plantId = id, date = timestamp(log.required("date")), note = log.text("note"),
                    photosRaw = log.array("photos").toString(), tagsRaw = log.array("tags").toString(), videoFileName = log.text("videoFileName"))
            }
            item.array("ratings").forEach { element ->
                val rating = element.asJsonObject
                // Stars must be present and integral and lie within 1..5. For example, 4.5 fails
                // inside integer and 6 fails here.
                val stars = rating.integer("stars") ?: error("备份缺少评分")
                require(stars in 1..5) { "备份评分超出范围" }
                importedEntries += Entry(kind = "rating", plantId = id, date = timestamp(rating.required("date")),
                    note = rating.text("note"), stars = stars)
            }
            plant
        }
        // Duplicates are counted after canonicalization, so this compares UUID values.
        val ids = plants.map(Plant::id).toSet()
        require(ids.size == plants.size) { "备份中植物 UUID 重复" }
        root.array("careEvents").forEach { raw ->
            val care = raw.asJsonObject
            val scope = care.required("scopeRaw")
            // Only the "单盆" scope keeps a plant id, and every other scope stores null and ignores
            // plantID. For "单盆" with plantID missing, plantId is null, which is not in ids, so the
            // record is rejected.
            val plantId = if (scope == "单盆") care.text("plantID")?.let(::canonicalId) else null
            require(scope != "单盆" || plantId in ids) { "养护记录引用了不存在的植物" }
            val entry = Entry(kind = "care", plantId = plantId, date = timestamp(care.required("date")), note = care.text("note"),
                typeRaw = care.required("typeRaw"), scopeRaw = scope, category = care.text("category"))
            GardenRules.validate(entry)
            importedEntries += entry
        }
        val categories = root.array("categories").map { raw ->
            val item = raw.asJsonObject
            Category(item.required("name"), item.text("coverPhoto"), item.integer("sortIndex"))
        }
        // A missing or null traitGroups gives an empty map, and a non-object value throws. Each
        // group must decode to a map of non-blank keys whose values are all "s" or "p". It is then
        // re-serialized under its registry key.
        val traitGroups = root.get("traitGroups")?.takeUnless { it.isJsonNull }?.asJsonObject
            ?.entrySet()?.associate { (registryId, groups) ->
                val decoded = PlantTraits.textMap(groups.toString())
                require(decoded.isEmpty() || decoded.all { it.key.isNotBlank() && it.value in setOf("s", "p") }) { "备份特性分组无效" }
                PlantTraits.registryKey(registryId) to gson.toJson(decoded)
            } ?: emptyMap()
        val decoded = DecodedBackup(plants, importedEntries, categories, root.text("gardenName").orEmpty(),
            root.text("gardenType").orEmpty(), root.array("wishlist").toString(), traitGroups)
        // The media check runs on the fully decoded backup, so one unsafe name rejects the whole
        // backup and nothing is returned.
        mediaNames(decoded).forEach { require(MediaStore.safeName(it)) { "备份包含不安全的媒体路径" } }
        return decoded
    }

    /**
     * Names are gathered into a set, so a file used in several places appears once. propagationRaw
     * and wishlist must be JSON arrays of objects, otherwise parsing or the object casts throw.
     */
    fun mediaNames(backup: DecodedBackup): Set<String> = buildSet {
        backup.plants.forEach { plant ->
            plant.coverPhoto?.let(::add)
            JsonParser.parseString(plant.propagationRaw).asJsonArray.forEach { raw ->
                raw.asJsonObject.array("photos").forEach { add(it.asString) }
            }
        }
        backup.entries.forEach { entry ->
            addAll(entry.photosRaw.strings())
            entry.videoFileName?.let(::add)
        }
        backup.categories.forEach { it.coverPhoto?.let(::add) }
        JsonParser.parseString(backup.wishlist).asJsonArray.forEach { raw -> raw.asJsonObject.text("photoFileName")?.let(::add) }
    }

    /**
     * The date is floored to whole thousands, so 1_700 and 1_999 both give 1 and -1 gives -1. Null
     * optional fields become "", so null and an empty string match. The fields are joined as a
     * JSON array, which keeps ("a", "bc") distinct from ("ab", "c").
     */
    fun careSignature(e: Entry): String = gson.toJson(
        listOf(e.typeRaw, e.date.floorDiv(1_000L), e.scopeRaw, e.category.orEmpty(),
            e.plantId.orEmpty(), e.note.orEmpty()),
    )

    /** Strict but normalizing: backups compare UUID values, not arbitrary case spellings. */
    private fun canonicalId(value: String): String = UUID.fromString(value).toString()
    /**
     * A number is read back as its text, and an object or array value throws.
     */
    private fun JsonObject.text(key: String): String? = get(key)?.takeUnless(JsonElement::isJsonNull)?.asString
    /**
     * A blank string counts as missing.
     */
    private fun JsonObject.required(key: String): String = text(key)?.takeIf(String::isNotBlank) ?: error("备份缺少字段：$key")
    /**
     * A numeric string such as "12" is parsed, and a non-numeric one throws.
     */
    private fun JsonObject.number(key: String): Double? = get(key)?.takeUnless(JsonElement::isJsonNull)?.asDouble
    private fun JsonObject.integer(key: String): Int? = number(key)?.let {
        // NaN and infinities fail the first test, and values outside the Int range fail the next
        // two. A fraction fails the round-trip test: 3.0 passes, but 3.5 truncates to 3 and is
        // rejected.
        require(abs(it) <= Double.MAX_VALUE && it >= Int.MIN_VALUE && it <= Int.MAX_VALUE && it == it.toInt().toDouble()) { "备份字段 $key 必须是整数" }
        it.toInt()
    }
    /**
     * A missing or null flag reads as false.
     */
    private fun JsonObject.bool(key: String): Boolean = get(key)?.takeUnless(JsonElement::isJsonNull)?.asBoolean ?: false
    /**
     * A missing or null array reads as empty, and a non-array value throws.
     */
    private fun JsonObject.array(key: String) = get(key)?.takeUnless(JsonElement::isJsonNull)?.asJsonArray ?: JsonArray()
}
