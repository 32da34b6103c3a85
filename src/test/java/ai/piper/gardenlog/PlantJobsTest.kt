/*
 * Exercises a single plant's page and the editors opened from it through the Compose UI: the
 * timeline, growth, photo and rating tabs, the log, rating and care editors, the activity feed and
 * the trait editor. The fixtures rose and hydrangea have fixed ids, so entries can refer to them
 * before anything is stored. Editor steps go through dialog-scoped helpers, and every save waits
 * for the dialog to close before stored rows are read back and compared.
 */
package ai.piper.gardenlog

import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.strings
import ai.piper.gardenlog.ui.displayDate
import ai.piper.gardenlog.ui.shortDate
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

// A tall screen keeps the whole plant page composed, so no test depends on scrolling a lazy list.
@Config(qualifiers = "w400dp-h2000dp")
class PlantJobsTest : AppTest() {
    /**
     * rose arrived 400 days ago and leaves its category at the default; hydrangea's 绣球 gives a
     * second category for the care-scope tests.
     */
    private val rose = Plant(id = "rose", varietyName = "朱丽叶", arrivedAt = noon(400))
    private val hydrangea = Plant(id = "hyd", category = "绣球", varietyName = "无尽夏", arrivedAt = noon(30))

    /**
     * Noon on the given day in the system zone, as epoch milliseconds. The default day is daysAgo
     * before today; passing day, as for one year back, makes daysAgo unused.
     */
    private fun noon(daysAgo: Long, day: LocalDate = LocalDate.now().minusDays(daysAgo)) = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * Rows are saved in argument order. Anything that is not a Plant is cast to Entry, so any
     * other type throws ClassCastException.
     */
    private fun seed(vararg rows: Any) = io { rows.forEach { if (it is Plant) dao.save(it) else dao.save(it as Entry) } }
    /**
     * Throws when no plant with that id is stored, for example after it was deleted.
     */
    private fun plant(id: String) = io { dao.plant(id)!! }
    private fun entries(kind: String) = io { dao.entries() }.filter { it.kind == kind }
    private fun exists(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Top edge of the single node with that text, used to compare vertical order in the feed.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    // Taps a control inside the open dialog (an editor, the chooser), not the page behind it.
    private fun tap(text: String) {
        val inDialog = hasText(text) and hasAnyAncestor(isDialog())
        // Waits up to ten seconds, since the dialog opens only after the previous click has been
        // handled.
        rule.waitUntil(10_000) { rule.onAllNodes(inDialog).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(inDialog).performClick(); rule.waitForIdle()
    }
    /**
     * The label, an edit action and a dialog ancestor together pick the editor's own field, not a
     * field on the page behind it.
     */
    private fun type(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)
    /**
     * Opens one entry's overflow menu through its entry-menu-<id> test tag, then picks the action
     * by text.
     */
    private fun menu(entry: String, action: String) { rule.onNodeWithTag("entry-menu-$entry").performClick(); click(action) }
    // Saves the open editor; it closes only when the view model reports success.
    private fun save() { click("保存"); until { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() } }
    private fun back() { rule.onNodeWithContentDescription("返回").performClick(); rule.waitForIdle() }
    /**
     * Opens the top-level + chooser and picks an option inside its dialog.
     */
    private fun add(kind: String) { rule.onNodeWithContentDescription("添加").performClick(); tap(kind) }
    /**
     * Starts a gallery pick in the open editor and answers it with the named image.
     */
    private fun gallery(name: String) { tap("从相册添加"); answer(Intent().setData(image(name))) }

    @Test fun plantPageShowsItsHistoryLookBackAndRatingsAndChangesTheCover() {
        // lastYear falls on today's date one year back, at noon. recent is ten days old and
        // carries new.png, while the cover starts as old.png.
        val lastYear = Entry(plantId = rose.id, date = noon(0, LocalDate.now().minusYears(1)), note = "去年今日", photosRaw = """["old.png"]""")
        val recent = Entry(plantId = rose.id, date = noon(10), photosRaw = """["new.png"]""")
        seed(rose.copy(coverPhoto = "old.png"), lastYear, recent,
            Entry(kind = "rating", plantId = rose.id, date = noon(20), stars = 4), Entry(kind = "rating", plantId = rose.id, date = noon(5), stars = 5))
        click("朱丽叶")
        waitFor("时间线")
        listOf("★ 4.5", "台账", "成长", "照片", "回看", displayDate(recent.date), "★★★★★  表现评分").forEach { waitFor(it) }
        // The 入园 arrival milestone is absent from the default view and is expected only under 成长.
        assertTrue(!exists("入园"))
        click("成长")
        // rose arrived 400 days ago; the rating trend reports the latest rating, 5 stars.
        listOf("入园", displayDate(rose.arrivedAt!!), "评分走势 · 最近 5 星").forEach { waitFor(it) }
        click("照片")
        waitFor(shortDate(recent.date))
        click("换封面")
        // Photo tiles in the cover picker are clickable, sit inside the dialog and carry no Role,
        // which leaves out buttons and other controls that declare one.
        val photos = hasClickAction() and hasAnyAncestor(isDialog()) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)
        // One tile for each logged photo; the test expects new.png to be the second tile.
        rule.waitUntil(10_000) { rule.onAllNodes(photos).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(photos)[1].performClick()
        until { plant(rose.id).coverPhoto == "new.png" }
        click("开花质量")
        // Average of the five most recent ratings: (4 + 5) / 2 = 4.5.
        waitFor("近 5 次均分 · 4.5 / 5")
    }

    @Test fun growthLogsAddPhotosTagsAndNotesMoveTheCoverAndEndTheWaitForFirstBloom() {
        // With awaitingFirstBloom set, the page shows 等待首花.
        seed(rose.copy(awaitingFirstBloom = true))
        click("朱丽叶")
        waitFor("等待首花")
        click("记录")
        gallery("first.png")
        waitFor("移除")
        // 盛放 is the bloom tag. Saving a log that carries it should clear awaitingFirstBloom and
        // add the 首次盛放 milestone.
        tap("盛放")
        type("记录", "第一朵")
        save()
        val first = entries("log").single()
        // The note comes first, then the tags parsed from the JSON in tagsRaw.
        assertEquals(listOf("第一朵", "盛放"), listOf(first.note) + strings(first.tagsRaw))
        val firstPhoto = strings(first.photosRaw).single()
        // A single equality checks both that the log's only photo became the cover and that the
        // wait ended.
        assertEquals(listOf(firstPhoto, false), plant(rose.id).let { listOf(it.coverPhoto, it.awaitingFirstBloom) })
        waitFor("首次盛放")
        assertTrue(!exists("等待首花"))

        back()
        add("成长记录")
        // From the garden's + chooser no plant is chosen yet, so rose is picked before the photo.
        tap("朱丽叶")
        gallery("second.png")
        waitFor("移除")
        save()
        val second = entries("log").single { it.id != first.id }
        assertEquals(rose.id, second.plantId)
        // A second log with a photo leaves the existing cover alone.
        assertEquals(firstPhoto, plant(rose.id).coverPhoto)

        click("朱丽叶")
        menu(first.id, "编辑")
        waitFor("编辑记录")
        type("记录", "开爆了")
        save()
        assertEquals("开爆了", entries("log").single { it.id == first.id }.note)
        menu(first.id, "删除")
        until { entries("log").map { it.id } == listOf(second.id) }
        // Deleting the log that held the cover moves the cover to the remaining log's photo.
        assertEquals(strings(second.photosRaw).single(), plant(rose.id).coverPhoto)
    }

    @Test fun ratingSavesStarsAndTheAverageShowsOnHeaderAndCard() {
        seed(rose, Entry(kind = "rating", plantId = rose.id, date = noon(3), stars = 2))
        click("朱丽叶")
        click("评分")
        waitFor("开花质量评分")
        tap("5")
        // Five filled stars confirm the tap before saving.
        waitFor("★★★★★")
        save()
        // With the earlier 2 this gives (2 + 5) / 2 = 3.5, shown on the plant header and, after
        // going back, on the garden card.
        assertEquals(listOf(2, 5), entries("rating").map { it.stars })
        waitFor("★ 3.5")
        back()
        waitFor("★ 3.5")
    }

    @Test fun careIsRecordedForOnePlantACategoryTheGardenOrSeveralPlantsAndRepottingChangesTheContainer() {
        seed(rose.copy(container = "小盆"), hydrangea)
        click("朱丽叶")
        click("养护")
        tap("换盆")
        type("盆器", "5加仑")
        save()
        waitFor("照料已记录")
        assertEquals("5加仑", plant(rose.id).container)
        val repot = entries("care").single()
        // Care saved from the plant page is scoped 单盆 to that plant, and the repot note records
        // the old and new container.
        assertEquals(listOf("单盆", rose.id, "换盆", "小盆 → 5加仑"), listOf(repot.scopeRaw, repot.plantId, repot.typeRaw, repot.note))
        waitFor("5加仑")

        back()
        add("照料记录")
        // Saving with the chooser's untouched defaults is expected to give a garden-wide 浇水
        // record.
        save()
        assertTrue(entries("care").any { it.scopeRaw == "全园" && it.typeRaw == "浇水" })
        add("照料记录")
        // Picks the 大类 scope, then the 绣球 category, then the 施肥 type.
        tap("大类"); tap("绣球"); tap("施肥")
        save()
        assertTrue(entries("care").any { it.scopeRaw == "大类" && it.category == "绣球" && it.typeRaw == "施肥" })
        add("照料记录")
        // Two plants chosen under 单盆 give one 浇水 record per plant, each with its own plantId.
        tap("单盆"); tap("朱丽叶"); tap("无尽夏")
        save()
        assertEquals(setOf(rose.id, hydrangea.id), entries("care").filter { it.typeRaw == "浇水" && it.scopeRaw == "单盆" }.map { it.plantId }.toSet())
    }

    @Test fun editingACategoryCareRecordKeepsItsScope() {
        val care = Entry(kind = "care", date = noon(1), typeRaw = "施肥", scopeRaw = "大类", category = "绣球")
        seed(hydrangea, care)
        click("动态")
        // The feed labels a category record by its category and its type.
        waitFor("绣球 施肥")
        menu(care.id, "编辑")
        waitFor("编辑照料")
        waitFor("范围：大类")
        // Neither of the other scopes is offered in the edit dialog, so the scope cannot change
        // while editing.
        assertTrue(listOf("单盆", "全园").none { rule.onAllNodes(hasText(it) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() })
        tap("浇水")
        save()
        val saved = entries("care").single()
        // The id is unchanged, the type is new, the scope and category are kept, and there is
        // still no plantId.
        assertEquals(listOf(care.id, "浇水", "大类", "绣球", null), listOf(saved.id, saved.typeRaw, saved.scopeRaw, saved.category, saved.plantId))
    }

    @Test fun activityFeedListsEntriesAndMilestonesNewestFirstEditsDeletesAndOpensThePlant() {
        val today = Entry(plantId = rose.id, date = noon(0), note = "今天抽枝")
        val older = Entry(plantId = rose.id, date = noon(2), note = "前天打顶")
        // Arrival five days ago adds a 入园 milestone to the feed next to the two logs.
        seed(rose.copy(arrivedAt = noon(5)), today, older)
        click("动态")
        waitFor("入园")
        val days = listOf(noon(0), noon(2), noon(5)).map { displayDate(it) }
        days.forEach { waitFor(it) }
        // Newest first: today's log sits above the one from two days ago, which sits above the
        // arrival.
        assertTrue(top("今天抽枝") < top("前天打顶") && top("前天打顶") < top("入园"))
        menu(today.id, "编辑")
        waitFor("编辑记录")
        type("记录", "今天抽了三根枝")
        save()
        assertEquals("今天抽了三根枝", entries("log").single { it.id == today.id }.note)
        waitFor("今天抽了三根枝")
        menu(older.id, "删除")
        until { !exists("前天打顶") }
        assertEquals(listOf(today.id), entries("log").map { it.id })
        // Clicking the milestone opens the plant's page, recognised by its 时间线 and 换封面 controls.
        click("入园")
        waitFor("时间线")
        waitFor("换封面")
    }

    @Test fun traitEditorSavesAScoreAndAProfileAttributeShownInTheSummaryAndOnTheCard() {
        seed(rose)
        click("朱丽叶")
        click("品种特性")
        waitFor("月季 · 品种特性")
        // The tag trait-score-<trait>-<score> selects score 4 for 黑斑.
        rule.onNodeWithTag("trait-score-黑斑-4").performClick()
        tap("藤本")
        save()
        // Scores are stored as JSON in traitsRaw and text attributes as JSON in profileTagsRaw.
        assertEquals(listOf("""{"黑斑":4}""", """{"类型":"藤本"}"""), plant(rose.id).let { listOf(it.traitsRaw, it.profileTagsRaw) })
        waitFor("类型 藤本")
        // The score is shown through a content description, not as text.
        rule.onNode(hasContentDescription("黑斑 4 分")).assertExists()
        back()
        waitFor("黑斑")
    }
}
