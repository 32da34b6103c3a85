package ai.piper.gardenlog.data

/**
 * The arrival entry always comes first and uses plantedAt when arrivedAt is null. A propagation
 * row without a date throws.
 */
fun plantMilestones(plant: Plant): List<Entry> = listOf(
    Entry("arrival-${plant.id}", "arrival", plant.id, plant.arrivedAt ?: plant.plantedAt, plant.purchaseCondition, gson.toJson(listOfNotNull(plant.coverPhoto))),
) + jsonRows(plant.propagationRaw).map { obj ->
    Entry(
        id = "propagation-${obj.rowId()}",
        kind = "propagation",
        plantId = plant.id,
        time = timestamp(obj.text("date")!!),
        body = listOfNotNull("扦插 ${obj.intValue("cuttingCount") ?: 0}", obj.intValue("survivedCount")?.let { "成活 $it" }, obj.intValue("giftedCount")?.let { "送出 $it" }, obj.text("note")).joinToString(" · "),
        photoPaths = gson.toJson(obj.stringList("photos")),
    )
}
