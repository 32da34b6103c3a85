/*
 * Checks plants and entries against form rules, throwing from require with a user-facing message
 * at the first rule broken.
 */
package ai.piper.gardenlog.data

object GardenRules {
    fun validate(plant: Plant) {
        require(!plant.varietyName.isBlank()) { "请填写植物名称" }
        require(!plant.category.isBlank()) { "请填写分类" }
        // Null quantity or price skips its check; a price must also be finite, so NaN and
        // infinities fail.
        if (plant.quantity != null) require(plant.quantity > 0) { "数量需要大于 0" }
        if (plant.purchasePrice != null) require(plant.purchasePrice.isFinite() && plant.purchasePrice >= 0) { "价格需要是非负数字" }
    }

    fun validate(entry: Entry) {
        require(entry.kind in listOf("log", "rating", "care")) { "不支持的记录类型" }
        if (entry.kind == "rating") require(entry.stars in 1..5) { "请选择 1–5 星" }
        // Log and rating entries always need a plant; care entries need one only when scopeRaw is
        // 单盆.
        if (entry.kind != "care") require(entry.plantId != null) { "请选择植物" }
        if (entry.kind == "care") {
            require(entry.scopeRaw in listOf("单盆", "大类", "全园")) { "请选择养护范围" }
            require(!entry.typeRaw.isNullOrBlank()) { "请选择养护类型" }
            if (entry.scopeRaw == "单盆") require(entry.plantId != null) { "请选择植物" }
            if (entry.scopeRaw == "大类") require(!entry.category.isNullOrBlank()) { "请选择分类" }
        }
        // A log entry needs at least one of note, photo, tag or video.
        if (entry.kind == "log") require(
            !entry.note.isNullOrBlank() || entry.photosRaw.strings().isNotEmpty() || entry.tagsRaw.strings().isNotEmpty() || entry.videoFileName != null
        ) { "添加照片、文字或标签后再保存" }
    }
}
