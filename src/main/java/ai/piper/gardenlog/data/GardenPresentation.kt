/*
 * Orders and labels garden plants for display, using a fixed table of flowering and buying months
 * for each category. groups buckets plants by category and ranks the buckets by how relevant they
 * are to the given month. Categories that have a sortIndex override that ranking, and each bucket
 * is sorted by byPot, which relies on potRank. cover picks a photo for a set of plants, and
 * average summarises recent star ratings. The only shared state is the immutable table, so calls
 * can come in any order.
 */
package ai.piper.gardenlog.data

object GardenPresentation {
    // Months (1-12) in which a category flowers and in which it is usually bought.
    private data class Season(val flower: Set<Int>, val buying: Set<Int>)

    /**
     * A category missing from this map gets null from season and 0 from relevance.
     */
    private val seasons: Map<String, Season> = mapOf(
        "郁金香" to Season(setOf(3, 4), setOf(9, 10, 11)),
        "百合" to Season(setOf(6, 7, 8), setOf(10, 11, 3)),
        "月季" to Season(setOf(5, 6, 9, 10), setOf(11, 12, 2, 3)),
        "枫树" to Season(setOf(10, 11), setOf(3, 11)),
        "绣球" to Season(setOf(6, 7), setOf(4, 5)),
        "铁线莲" to Season(setOf(5, 6), setOf(3, 10)),
        "草花" to Season(setOf(4, 5, 6, 9, 10), setOf(3, 4, 9)),
        "宿根" to Season(setOf(5, 6, 7), setOf(3, 4, 10)),
        "热植" to Season(emptySet(), setOf(5, 6)),
        "多肉" to Season(setOf(11, 12, 1, 2), setOf(3, 4, 9, 10)),
        "大菊" to Season(setOf(10, 11), setOf(5, 6)),
        "秋菊" to Season(setOf(10, 11), setOf(5, 6)),
    )

    fun season(category: String, month: Int): String? {
        val data = seasons[category] ?: return null
        return when {
            // Flowering wins when a month is in both sets; for example, 草花 in month 4 gives 花期.
            data.flower.contains(month) -> "花期"
            data.buying.contains(month) -> "采购季"
            else -> null
        }
    }

    internal fun relevance(category: String, month: Int): Int {
        val data = seasons[category] ?: return 0
        if (data.flower.contains(month)) return 3
        if (data.buying.contains(month)) return 2
        // Neighbouring months wrap around, so month 1's previous month is 12.
        val prev = if (month == 1) 12 else month - 1
        val next = if (month == 12) 1 else month + 1
        // Example: 绣球 in month 8 is in neither set, but it flowers in month 7, so it scores 1. 热植
        // has no flowering months, so it can only score 2 or 0.
        if (data.flower.contains(prev) || data.flower.contains(next)) return 1
        return 0
    }

    // Larger containers rank higher: ground planting, then gallon sizes, then size words.
    fun potRank(container: String?): Int {
        val s = container?.trim().orEmpty()
        // A null or blank container gets 0, which ranks below every named container.
        if (s.isEmpty()) return 0
        if (s.contains("地栽")) return 1000
        // "3加仑" gives 103. The cap keeps any gallon size below ground planting at 1000.
        Regex("""(\d+)\s*加仑""").find(s)?.groupValues?.get(1)?.toIntOrNull()?.let { return 100 + it.coerceAtMost(899) }
        for ((k, v) in mapOf("一" to 1, "两" to 2, "二" to 2, "三" to 3, "四" to 4, "五" to 5, "六" to 6, "七" to 7)) {
            // These numerals only count when written directly before 加仑.
            if (s.contains(k + "加仑")) return 100 + v
        }
        return when {
            s.contains("大") -> 30
            s.contains("中") -> 20
            s.contains("小") -> 10
            s.contains("穴盘") || s.contains("奶茶杯") -> 5
            else -> 1
        }
    }

    /**
     * false sorts before true, so folded plants go last; ties then put larger pots first and older
     * createdAt first.
     */
    fun byPot(plants: List<Plant>): List<Plant> = plants.sortedWith(
        Comparator<Plant> { a, b ->
            compareValues(Vocabulary.folded.contains(a.statusRaw), Vocabulary.folded.contains(b.statusRaw))
        }.thenByDescending { potRank(it.container) }
            .thenBy { it.createdAt }
    )

    fun groups(plants: List<Plant>, categories: List<Category>, month: Int): List<Pair<String, List<Plant>>> {
        val grouped = linkedMapOf<String, MutableList<Plant>>()
        for (plant in plants) grouped.getOrPut(plant.category) { mutableListOf() }.add(plant)
        val builtin = listOf("郁金香", "百合", "月季", "枫树", "绣球", "铁线莲", "草花", "宿根", "热植", "多肉", "大菊", "秋菊")
        // Built-in categories keep this fixed order, and any others follow alphabetically.
        val base = builtin.filter { grouped.containsKey(it) } + grouped.keys.filterNot { it in builtin }.sorted()
        // Categories with only folded plants sink below every seasonal ranking.
        val auto = base.sortedByDescending { category ->
            if (grouped.getValue(category).any { !Vocabulary.folded.contains(it.statusRaw) }) relevance(category, month) else -1
        }
        val manual = categories.mapNotNull { category -> category.sortIndex?.let { category.name to it } }.toMap()
        // Categories with a sortIndex come first, in ascending index order; the rest keep the
        // automatic order.
        val ordered = auto.filter { manual.containsKey(it) }.sortedBy { manual[it] } + auto.filterNot { manual.containsKey(it) }
        return ordered.map { it to byPot(grouped.getValue(it)) }
    }

    fun cover(plants: List<Plant>, entries: List<Entry>, chosen: String?): String? {
        val ids = plants.map { it.id }.toSet()
        if (chosen != null) {
            // A chosen photo is only returned if it belongs to these plants, either as a cover, in
            // a propagation row, or in their entries.
            if (plants.any { it.coverPhoto == chosen || jsonRows(it.propagationRaw).any { row -> row.stringList("photos").contains(chosen) } }) return chosen
            if (entries.any { it.plantId in ids && strings(it.photosRaw).contains(chosen) }) return chosen
        }
        // Otherwise the newest plant that is not folded and has a cover wins; folded plants are
        // used only when no other plant has a cover.
        return plants.filter { it.coverPhoto != null }.sortedWith(
            Comparator<Plant> { a, b ->
                compareValues(Vocabulary.folded.contains(a.statusRaw), Vocabulary.folded.contains(b.statusRaw))
            }.thenByDescending { it.createdAt }
        ).firstOrNull()?.coverPhoto
    }

    fun average(plant: Plant, entries: List<Entry>): Double? {
        // The five newest rating entries are taken before dropping those without stars, so fewer
        // than five may be averaged.
        val recent = entries.filter { it.kind == "rating" && it.plantId == plant.id }
            .sortedByDescending { it.date }
            .take(5)
            .mapNotNull { it.stars }
        return if (recent.isEmpty()) null else recent.average()
    }
}
