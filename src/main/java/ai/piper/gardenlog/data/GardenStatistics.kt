/*
 * Computes garden summaries from lists of Plant and Entry records: spending per purchase channel,
 * best and declining rated plants, ratings per channel, plants longest without a log, and a photo
 * log worth revisiting. Each function works only on the lists passed in and keeps no state.
 * Epoch-millisecond timestamps become local dates through day. Most rankings skip plants whose
 * statusRaw is in Vocabulary.folded. plantMilestones builds extra arrival and propagation entries
 * from a plant's own fields.
 */
package ai.piper.gardenlog.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs

object GardenStatistics {
    fun day(time: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochMilli(time).atZone(zone).toLocalDate()

    /**
     * A null time gives null, and a time after today gives a negative count.
     */
    fun daysSince(time: Long?, today: LocalDate = LocalDate.now()): Long? =
        time?.let { ChronoUnit.DAYS.between(day(it), today) }

    /**
     * With limit 6 and eight named channels, the six biggest totals are kept. The other two are
     * summed into one catch-all pair. The blank-channel total goes last, and only if it is
     * positive.
     */
    fun channels(plants: List<Plant>, limit: Int = 6): List<Pair<String, Double>> {
        val totals = plants
            .filter { it.purchasePrice != null }
            .groupBy { it.purchaseChannel?.trim().orEmpty() }
            .mapValues { (_, group) -> group.sumOf { it.purchasePrice ?: 0.0 } }
        val known = totals.filterKeys { it.isNotBlank() }
            .toList()
            .sortedWith(compareByDescending<Pair<String, Double>> { it.second }.thenBy { it.first })
        val other = known.drop(limit).sumOf { it.second }.takeIf { it > 0 }?.let { "其他" to it }
        return known.take(limit) + listOfNotNull(other, totals[""]?.takeIf { it > 0 }?.let { "未记渠道" to it })
    }

    fun favorites(plants: List<Plant>, entries: List<Entry>): List<Pair<Plant, Double>> =
        plants.filter { it.statusRaw !in Vocabulary.folded }
            .mapNotNull { plant -> GardenPresentation.average(plant, entries)?.let { plant to it } }
            .sortedWith(compareByDescending<Pair<Plant, Double>> { it.second }.thenBy { it.first.varietyName })
            .take(5)

    fun falling(plants: List<Plant>, entries: List<Entry>): List<Pair<Plant, Double>> =
        plants.filter { it.statusRaw !in Vocabulary.folded }.mapNotNull { plant ->
            val ratings = entries.filter { it.kind == "rating" && it.plantId == plant.id }
                .sortedBy { it.date }.mapNotNull { it.stars }
            // Four or more ratings ensure that both the earlier and the latest halves hold at
            // least two values.
            if (ratings.size < 4) return@mapNotNull null
            // Ratings 5, 5, 4, 3 give 5.0 minus 3.5, a delta of 1.5, so the plant is listed.
            val delta = ratings.dropLast(2).average() - ratings.takeLast(2).average()
            if (delta >= 0.5) plant to delta else null
        }.sortedByDescending { it.second }.take(5)

    fun reputation(plants: List<Plant>, entries: List<Entry>): List<Triple<String, Double, Int>> =
        plants.filter { it.statusRaw !in Vocabulary.folded && !it.purchaseChannel.isNullOrBlank() }
            .groupBy { it.purchaseChannel!! }
            .mapNotNull { (channel, group) ->
                val ratings = group.mapNotNull { GardenPresentation.average(it, entries) }
                // Channels with fewer than two rated plants are left out; the Int is the count of
                // rated plants.
                if (ratings.size < 2) null else Triple(channel, ratings.average(), ratings.size)
            }.sortedByDescending { it.second }

    /**
     * Plants with no log get null, which sorts as Long.MAX_VALUE and so comes first.
     */
    fun stale(plants: List<Plant>, entries: List<Entry>): List<Pair<Plant, Long?>> =
        plants.filter { it.statusRaw !in Vocabulary.folded }
            .map { plant -> plant to daysSince(entries.filter { it.plantId == plant.id && it.kind == "log" }.maxOfOrNull { it.date }) }
            .sortedWith(compareByDescending<Pair<Plant, Long?>> { it.second ?: Long.MAX_VALUE }.thenBy { it.first.varietyName })
            .take(3)

    /**
     * Prefers the photo log whose anniversary is nearest and within 14 days, with ties going to
     * fewer years back. Otherwise it falls back to the newest photo log at least a year old, or
     * null.
     */
    fun lookBack(entries: List<Entry>, today: LocalDate = LocalDate.now()): Entry? {
        val photos = entries.filter { it.kind == "log" && strings(it.photosRaw).isNotEmpty() }
        return photos.mapNotNull { entry ->
            val date = day(entry.date)
            // Distance in days to the nearest anniversary of the entry (last, this or next year)
            val shifted = if (date.year < today.year) {
                (-1..1).minOf { offset ->
                    abs(ChronoUnit.DAYS.between(today, LocalDate.of(today.year + offset, date.monthValue, 1)
                        .plusDays((date.dayOfMonth - 1).toLong())))
                }
            } else Long.MAX_VALUE
            // Building the date from the first of the month plus days turns Feb 29 into Mar 1 in
            // non-leap years. An entry from 2022-03-10 seen on 2024-03-01 is 9 days away, 2 years
            // back.
            if (shifted <= 14L) Triple(entry, shifted, today.year - date.year) else null
        }.sortedWith(compareBy<Triple<Entry, Long, Int>> { it.second }.thenBy { it.third }).firstOrNull()?.first
            ?: photos.filter { day(it.date) <= today.minusYears(1) }.maxByOrNull { it.date }
    }
}

/**
 * The arrival entry uses arrivedAt or else plantedAt. Each propagation row must hold a date. Its
 * note joins the counts with " · ", and the cutting count defaults to 0.
 */
fun plantMilestones(plant: Plant): List<Entry> = listOf(
    Entry("arrival-${plant.id}", "arrival", plant.id, plant.arrivedAt ?: plant.plantedAt, plant.purchaseCondition, gson.toJson(listOfNotNull(plant.coverPhoto))),
) + jsonRows(plant.propagationRaw).map { obj ->
    Entry(
        id = "propagation-${obj.rowId()}",
        kind = "propagation",
        plantId = plant.id,
        date = timestamp(obj.text("date")!!),
        note = listOfNotNull("扦插 ${obj.intValue("cuttingCount") ?: 0}", obj.intValue("survivedCount")?.let { "成活 $it" }, obj.intValue("giftedCount")?.let { "送出 $it" }, obj.text("note")).joinToString(" · "),
        photosRaw = gson.toJson(obj.stringList("photos")),
    )
}
