/*
 * Fixed choice lists for plant categories, statuses, tags and care actions.
 */
package ai.piper.gardenlog.data

object Vocabulary {
    val categories = listOf("月季", "郁金香", "百合", "枫树", "绣球", "铁线莲", "草花", "宿根", "热植", "多肉", "大菊", "秋菊")
    /**
     * 在养 and 休眠 are the only statuses outside folded.
     */
    val statuses = listOf("在养", "休眠", "挂了", "已挖存", "送人", "处理")
    val tags = listOf("发芽", "现蕾", "盛放", "病了", "黄叶", "倒伏")
    val care = listOf("浇水", "施肥", "打药", "修剪", "换盆", "其他")

    /** 不再在养的状态。 */
    val folded = setOf("挂了", "已挖存", "送人", "处理")
}
