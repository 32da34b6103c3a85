/*
 * Holds a fixed vocabulary of plant traits for each category and uses it, with user preference
 * maps and JSON-encoded score maps, to classify, order, highlight and suggest trait names. Each
 * category key selects a Vocab, and an unknown category falls back to an empty one. Scores arrive
 * as a JSON object string parsed by scores, and prefs values are JSON objects parsed by textMap.
 * isProblem is the shared decision that ordered, salient and suggestions all call, so changing its
 * lookup order shifts grouping in all three.
 */
package ai.piper.gardenlog.data

import com.google.gson.JsonParser

/**
 * 性状词库：每个类型各自维护词库，供建议 chip 与分组使用。
 * - 属性：名称 -> 选项（null = 自由文本）。
 */
object PlantTraits {

    /**
     * Joined with a category by registryKey; isProblem reads that per-category entry first, then
     * the same key without the trailing dot as a general fallback.
     */
    const val registryPrefix = "traitGroup.custom."

    /**
     * A null options list marks a free-text attribute; allowsCustom is set only on the breeder
     * attribute in the table below.
     */
    data class Attribute(val name: String, val options: List<String>? = null, val allowsCustom: Boolean = false)

    /**
     * problems and performance are the built-in names whose list order ordered keeps; the two
     * suggestion lists feed the preset chips in suggestions and also count as known names in
     * isProblem.
     */
    data class Vocab(
        val problems: List<String> = emptyList(),
        val problemSuggestions: List<String> = emptyList(),
        val performance: List<String> = emptyList(),
        val performanceSuggestions: List<String> = emptyList(),
        val attributes: List<Attribute> = emptyList(),
    )

    /** 月季育种家 */
    val roseBreeders = listOf("奥斯汀", "木村卓功", "国枝启司", "河本", "天狼", "梅昂", "科德斯", "坦图",
        "戴尔巴德", "歌雅", "京成", "小山内健", "哈克尼斯", "多利")

    /**
     * Keyed by category. Besides per-category lookup, isProblem scans every entry's problem lists
     * as its last resort, so a name listed as a problem in any category counts as a problem in
     * categories that do not mention it.
     */
    val vocabularies: Map<String, Vocab> = mapOf(
        "月季" to Vocab(
            problems = listOf("黑斑", "红蜘蛛", "蓟马"),
            problemSuggestions = listOf("白粉", "炭疽", "闷根", "黄叶", "盲枝"),
            performance = listOf("复花频率", "分支性", "直立性", "生长快", "耐雨淋", "耐晒", "耐热"),
            performanceSuggestions = listOf("香味", "花径", "夏花"),
            attributes = listOf(
                Attribute("育种家", roseBreeders, allowsCustom = true),
                Attribute("类型", listOf("灌木", "藤本", "微月", "树月")),
                Attribute("高度"),
            ),
        ),
        "郁金香" to Vocab(
            problems = listOf("消苞", "坐地炮", "茎软倒伏"),
            problemSuggestions = listOf("灰霉", "烂球"),
            performance = listOf("花色还原", "花期长", "株型挺立"),
            performanceSuggestions = listOf("群开整齐", "复花"),
            attributes = listOf(
                Attribute("花期", listOf("早花", "中花", "中晚花", "晚花")),
                Attribute("高度"),
            ),
        ),
        "百合" to Vocab(
            problems = listOf("消苞", "蚜虫", "灰霉"),
            problemSuggestions = listOf("叶烧", "病毒花叶"),
            performance = listOf("香味", "花量", "复花", "耐热"),
            performanceSuggestions = listOf("直立性", "花径"),
            attributes = listOf(
                Attribute("类型", listOf("亚洲", "东方", "OT", "LA", "铁炮")),
                Attribute("高度"),
            ),
        ),
        "枫树" to Vocab(
            problems = listOf("日灼焦边", "叶枯", "白粉"),
            problemSuggestions = listOf("蚧壳虫", "天牛"),
            performance = listOf("春色", "秋色", "耐晒", "耐热"),
            performanceSuggestions = listOf("分支性", "生长快"),
            attributes = listOf(
                Attribute("树形", listOf("直立", "垂枝")),
                Attribute("高度"),
            ),
        ),
        "绣球" to Vocab(
            problems = listOf("白粉", "红蜘蛛", "打蔫"),
            problemSuggestions = listOf("炭疽", "黄叶"),
            performance = listOf("花量", "复花", "耐热", "耐雨淋"),
            performanceSuggestions = listOf("调色容易", "株型紧凑", "耐晒"),
            attributes = listOf(
                Attribute("类型", listOf("大花绣球", "圆锥绣球", "乔木绣球", "栎叶绣球")),
                Attribute("开花枝", listOf("老枝", "新枝", "新老枝")),
            ),
        ),
        "铁线莲" to Vocab(
            problems = listOf("枯萎病", "白粉", "红蜘蛛"),
            problemSuggestions = listOf("蜗牛啃食"),
            performance = listOf("复花", "花量", "生长快", "耐热"),
            performanceSuggestions = listOf("花径", "株型"),
            attributes = listOf(
                Attribute("修剪组", listOf("一类", "二类", "三类")),
                Attribute("高度"),
            ),
        ),
        "草花" to Vocab(
            problems = listOf("徒长", "闷根", "蚜虫"),
            problemSuggestions = listOf("白粉", "红蜘蛛"),
            performance = listOf("花期长", "耐热", "耐雨淋"),
            performanceSuggestions = listOf("自播", "分支性", "耐晒"),
            attributes = listOf(Attribute("类型", listOf("一年生", "二年生", "多年生"))),
        ),
        "宿根" to Vocab(
            problems = listOf("闷根", "白粉", "红蜘蛛"),
            problemSuggestions = listOf("蚜虫", "黄叶"),
            performance = listOf("复花", "耐热", "扩张快"),
            performanceSuggestions = listOf("花期长", "耐雨淋"),
            attributes = listOf(
                Attribute("花期", listOf("春", "初夏", "盛夏", "秋")),
                Attribute("高度"),
            ),
        ),
        "热植" to Vocab(
            problems = listOf("红蜘蛛", "烂根", "黄叶"),
            problemSuggestions = listOf("蓟马", "介壳虫"),
            performance = listOf("生长快", "叶色", "耐阴"),
            performanceSuggestions = listOf("好繁殖", "耐晒"),
            attributes = listOf(Attribute("光照", listOf("全日照", "散光", "耐阴"))),
        ),
        "大菊" to Vocab(
            problems = listOf("蚜虫", "白锈", "红蜘蛛"),
            problemSuggestions = listOf("黑斑", "潜叶蝇"),
            performance = listOf("花径", "瓣型", "颈部挺立", "耐雨淋"),
            performanceSuggestions = listOf("叶片健康", "分枝匀称"),
            attributes = listOf(
                Attribute("花型", listOf("独本", "多本")),
                Attribute("花期"),
                Attribute("高度"),
            ),
        ),
        "秋菊" to Vocab(
            problems = listOf("蚜虫", "白锈", "徒长"),
            problemSuggestions = listOf("红蜘蛛", "潜叶蝇"),
            performance = listOf("株型紧凑", "花量", "复花", "耐雨淋", "耐热"),
            performanceSuggestions = listOf("自然球形", "花期长"),
            attributes = listOf(
                Attribute("花期", listOf("早秋", "中秋", "晚秋")),
                Attribute("高度"),
            ),
        ),
        "多肉" to Vocab(
            problems = listOf("黑腐", "烂根", "介壳虫"),
            problemSuggestions = listOf("化水", "徒长"),
            performance = listOf("上色", "株型紧凑", "耐热"),
            performanceSuggestions = listOf("好繁殖", "耐雨淋"),
            attributes = listOf(Attribute("类型", listOf("夏型", "冬型", "中间型"))),
        ),
    )

    /**
     * For example, "月季" gives "traitGroup.custom.月季".
     */
    fun registryKey(category: String): String = registryPrefix + category

    /**
     * An unknown category yields an empty Vocab, so callers get no built-ins or presets, and
     * isProblem falls through to prefs and the global scan.
     */
    fun vocab(category: String): Vocab = vocabularies[category] ?: Vocab()

    /**
     * Every value is read with asString. Gson throws when raw is not a JSON object, so a malformed
     * prefs entry makes isProblem throw instead of returning false.
     */
    fun textMap(raw: String): Map<String, String> =
        JsonParser.parseString(raw).asJsonObject.entrySet().associate { it.key to it.value.asString }

    /**
     * Parses a JSON object mapping trait name to score. Any bad entry aborts the whole parse with
     * IllegalArgumentException, including when suggestions parses another plant's traitsRaw.
     */
    fun scores(raw: String): Map<String, Int> =
        JsonParser.parseString(raw).asJsonObject.entrySet().associate { (key, item) ->
            val value = item.asDouble
            // The value is read as a double so that fractions can be rejected: 3.0 passes as 3,
            // 4.5 fails the integer check, 0 and 6 fail the range, and a blank key also fails.
            require(key.isNotBlank() && value.isFinite() && value in 1.0..5.0 && value == value.toInt().toDouble()) { "特性评分需为 1–5 的整数" }
            key to value.toInt()
        }

    /** 判断性状是否属于问题组：先查本类型词库，再查用户自定义记录（值为 "s" 即问题），最后查所有类型的问题词库 */
    fun isProblem(name: String, category: String, prefs: Map<String, String>): Boolean {
        val vocab = vocab(category)
        // The category vocabulary decides first, and a name in a problem list wins over the same
        // name in a performance list.
        when {
            name in vocab.problems || name in vocab.problemSuggestions -> return true
            name in vocab.performance || name in vocab.performanceSuggestions -> return false
        }
        // The category-specific entry is checked before the generic one. The return inside let is
        // a non-local return from isProblem, so the first map containing name settles the answer,
        // and any value other than "s" means performance.
        listOf(registryKey(category), "traitGroup.custom").forEach { key ->
            prefs[key]?.let { raw -> textMap(raw)[name]?.let { return it == "s" } }
        }
        // For example, "香味" under "郁金香" with no prefs is in no problem list anywhere, so the
        // result is false.
        return vocabularies.values.any { name in it.problems || name in it.problemSuggestions }
    }

    /** 问题在前、性能在后；组内内置项按该类型词库顺序，其余按字符串排序 */
    fun ordered(names: Set<String>, category: String, prefs: Map<String, String>): List<String> {
        val vocab = vocab(category)
        // Each name lands in exactly one group. Only problems and performance act as built-ins, so
        // suggestion-list names are sorted together with user names. For 月季 with
        // {"白粉","耐热","黑斑","蓟马"}, the result is 黑斑, 蓟马, 白粉, then 耐热.
        fun group(problem: Boolean, builtins: List<String>): List<String> {
            val group = names.filter { isProblem(it, category, prefs) == problem }
            return builtins.filter { it in group } + group.filterNot { it in builtins }.sorted()
        }
        return group(true, vocab.problems) + group(false, vocab.performance)
    }

    /** 高分(>=4)门槛取 Top3；问题优先 → 分高 → 名称 */
    fun salient(scores: Map<String, Int>, category: String, prefs: Map<String, String>): List<String> =
        scores.filterValues { it >= 4 }.keys
            .sortedWith(compareByDescending<String> { isProblem(it, category, prefs) }
                .thenByDescending { scores[it] }
                .thenBy { it })
            .take(3)

    /** 建议 chip：本类型预设 + 同类型其它植物已评过的性状，已评分的不再建议 */
    fun suggestions(category: String, problem: Boolean, scores: Map<String, Int>,
                    others: List<Plant>, prefs: Map<String, String>): List<String> {
        val vocab = vocab(category)
        // Preset chips come first in the result, in vocabulary order.
        val preset = if (problem) vocab.problemSuggestions else vocab.performanceSuggestions
        fun sameGroup(name: String): Boolean {
            val builtins = if (problem) vocab.problems else vocab.performance
            // Excluding preset and built-in names keeps learned chips from duplicating names the
            // category already lists for this group.
            return isProblem(name, category, prefs) == problem && name !in preset && name !in builtins
        }
        // Only plants of the same category count. Their scored names are deduplicated and sorted
        // before the group filter, then appended after the preset chips.
        val learned = others.filter { it.category == category }
            .flatMap { PlantTraits.scores(it.traitsRaw).keys }
            .distinct()
            .sorted()
            .filter(::sameGroup)
        // Names already scored on this plant are dropped from both parts. For 月季 with problem=true
        // and scores containing 白粉, the preset chips are 炭疽, 闷根, 黄叶 and 盲枝.
        return (preset + learned).filterNot { it in scores }
    }
}
