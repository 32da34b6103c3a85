/*
 * Drives the app through its Compose UI under Robolectric to check garden-level jobs: adding,
 * renaming and deleting a plant, grouping by category, the grid switch, category sorting and
 * search, settings, and the home-screen widget. Each test first writes rows straight into the
 * database with seed. It then taps through the screens with the text-based helpers and checks both
 * what is shown and what was stored. Stored state is polled with until rather than read once, so a
 * write that lands after the click is still seen.
 */
package ai.piper.gardenlog

import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.Preference
import ai.piper.gardenlog.data.strings
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall window keeps every garden group and category row composed in the lazy lists.
@Config(qualifiers = "w411dp-h1400dp")
class GardenJobsTest : AppTest() {
    /**
     * Writes plants, then entries, then each preference pair as a Preference row. Called with no
     * plants it writes only what else is given, which lets a test add entries later for a plant
     * the UI created.
     */
    private fun seed(vararg plants: Plant, entries: List<Entry> = emptyList(), prefs: Map<String, String> = emptyMap()) = io {
        plants.forEach { dao.save(it) }; entries.forEach { dao.save(it) }; prefs.forEach { (k, v) -> dao.save(Preference(k, v)) }
    }
    /**
     * Stored value of one preference key, or null when no row has that key; tests poll it to see
     * that a UI choice persisted.
     */
    private fun pref(key: String) = io { dao.preferences() }.firstOrNull { it.key == key }?.value
    // Scrolls each container holding the text, outermost first, then clicks it.
    private fun tap(text: String) {
        // Waiting first makes sure the scroll query below finds the container that holds the text.
        waitFor(text)
        // Scrolling is needed because a lazy list composes only rows near its viewport. When no
        // scrollable container holds the text, the repeat runs zero times and this is a plain
        // click.
        val scrollers = rule.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText(text)))
        repeat(scrollers.fetchSemanticsNodes().size) { scrollers[it].performScrollToNode(hasText(text)) }
        click(text)
    }
    /**
     * Waits for idle so the menu or screen the icon opens is composed before the next lookup.
     */
    private fun menu(description: String) { rule.onNodeWithContentDescription(description).performClick(); rule.waitForIdle() }
    /**
     * Matching the label together with a set-text action picks the editable field itself, not some
     * other node that shows the same label.
     */
    private fun nameField() = rule.onNode(hasText("植物 / 品种名称 *") and hasSetTextAction())
    // The given texts in reading order: top to bottom, then left to right.
    private fun reading(vararg texts: String) = texts.sortedWith(compareBy({ box(it).top }, { box(it).left }))
    /**
     * Zero means the text is no longer on screen, which tests use to check that something went
     * away.
     */
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    /**
     * Noon local time of the day that lies `days` before today, as epoch milliseconds. Noon keeps
     * the instant on that calendar day in the system zone; daysAgo(3) yields the date that the
     * card shows as "3 天前".
     */
    private fun daysAgo(days: Long) = LocalDate.now().minusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * onNodeWithText fails when the text matches no node or several, so reading needs each text it
     * orders to appear exactly once.
     */
    private fun box(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot

    // The empty garden's prompt adds a plant with a gallery photo and stars; it is then renamed and deleted.
    @Test fun newInstallAddsEditsAndDeletesAPlant() {
        // A fresh database has no plants, so the empty-garden prompt is shown and offers the first
        // add.
        waitFor("花园还是空的，先添加第一盆植物吧。")
        click("添加植物")
        click("从相册添加")
        // Replies to the gallery request with an image URI; 设为封面 appearing next shows that the
        // photo reached the editor.
        answer(Intent().setData(image()))
        waitFor("设为封面")
        nameField().performTextReplacement("朱丽叶")
        // Taps the fourth star. The checks below expect it to be stored as a separate rating
        // entry, while the photo goes into a log entry.
        tap("4")
        click("保存")
        until { io { dao.plants() }.any { it.varietyName == "朱丽叶" } }
        // single() also proves that exactly one plant was created.
        val plant = io { dao.plants() }.single()
        val entries = io { dao.entries() }
        // The log's photo list must hold exactly the plant's cover, so the picked photo was both
        // logged and made the cover.
        assertEquals(listOf(plant.coverPhoto), entries.single { it.kind == "log" }.photosRaw.let(::strings))
        assertEquals(4, entries.single { it.kind == "rating" }.stars)
        // One rating of 4 averages to 4.0, shown as the star badge.
        waitFor("★ 4.0")

        menu("更多"); click("修改植物信息")
        waitFor("编辑植物")
        nameField().performTextReplacement("朱丽叶 二号")
        click("保存")
        until { io { dao.plant(plant.id) }?.varietyName == "朱丽叶 二号" }
        waitFor("朱丽叶 二号")
        // No 删除植物 text is left on screen, so both the editor and the overflow menu closed after
        // saving.
        assertEquals(0, count("删除植物"))

        // Its records go with it, garden-wide care stays, and the garden can still be backed up.
        val garden = Entry(kind = "care", typeRaw = "浇水", scopeRaw = "全园")
        // Adds one care row tied to the plant and one garden-wide row with no plantId; deleting
        // the plant must remove only the first.
        seed(entries = listOf(Entry(kind = "care", typeRaw = "浇水", plantId = plant.id), garden))
        menu("更多"); click("删除植物")
        click("删除")
        until { io { dao.plants() }.isEmpty() }
        waitFor("花园还是空的，先添加第一盆植物吧。")
        // Comparing against the very object that was seeded shows the garden-wide row survived
        // unchanged.
        assertEquals(listOf(garden), io { dao.entries() })
        menu("菜单"); click("备份与恢复"); click("导出 ZIP")
        // Answers the export's file request with a URI in the cache directory, where the ZIP is
        // written.
        answer(Intent().setData(Uri.fromFile(java.io.File(app.cacheDir, "garden.zip"))))
        // With no plants left, the backup reports zero plants and zero media files, so an empty
        // garden can still be exported.
        waitFor("已备份 0 盆植物、0 个媒体文件")
    }

    // The + chooser's editor refuses a plant without a name and says so.
    @Test fun aPlantWithoutANameIsRefused() {
        menu("添加")
        // The empty-garden prompt also shows 添加植物, so the match is limited to the chooser dialog
        // that the + menu opened.
        rule.onNode(hasText("添加植物") and hasAnyAncestor(isDialog())).performClick()
        click("保存")
        waitFor("请填写植物名称")
        // The refused save wrote no plant at all.
        assertEquals(emptyList<Plant>(), io { dao.plants() })
    }

    // Plants grouped under their category headings, a card's badges, stars and last log; the grid switch persists.
    @Test fun gardenGroupsPlantsByCategoryAndSwitchesToGrid() {
        // rose leaves its category at the default, which the headings below expect to be 月季. Its
        // status, cull flag and single trait give the badges checked below.
        val rose = Plant(varietyName = "朱丽叶", statusRaw = "休眠", cullCandidate = true, traitsRaw = """{"香味":5}""")
        // The ratings 3 and 5 average to 4.0, and the log three days ago gives "3 天前". 夜皇后 has no
        // entries and shows "还没记录".
        seed(rose, Plant(category = "郁金香", varietyName = "夜皇后"), entries = listOf(
            Entry(kind = "rating", plantId = rose.id, stars = 3, date = daysAgo(5)),
            Entry(kind = "rating", plantId = rose.id, stars = 5, date = daysAgo(4)),
            Entry(kind = "log", plantId = rose.id, note = "新芽", date = daysAgo(3))))
        listOf("朱丽叶", "夜皇后", "休眠", "拟淘汰", "★ 4.0", "香味", "3 天前", "还没记录").forEach { waitFor(it) }
        // Chunking the reading order into pairs and comparing them as a set checks that each
        // heading sits directly before its own plant, while the two groups may come in either
        // order.
        assertEquals(setOf(listOf("月季", "朱丽叶"), listOf("郁金香", "夜皇后")), reading("月季", "朱丽叶", "郁金香", "夜皇后").chunked(2).toSet())

        menu("网格")
        // The view mode is stored under gardenViewMode, so polling that key checks that the switch
        // persisted.
        until { pref("gardenViewMode") == "grid" }
        waitFor("月季"); waitFor("郁金香")
        // In grid mode the headings are still shown but the plant name is not.
        until { count("朱丽叶") == 0 }
        menu("列表")
        until { pref("gardenViewMode") == "list" }
        waitFor("朱丽叶")
    }

    // A category heading opens its page; each sort chip reorders the plants; the search keeps matching names.
    @Test fun categoryPageSortsAndSearches() {
        // Builds profile-tags JSON with a single 育种家 key, the value that the 按育种家 grouping below
        // is expected to read.
        fun breeder(name: String) = """{"育种家":"$name"}"""
        // The three plants differ in price (a 30, b 10, c 20), container and createdAt, so every
        // sort gives a different order. The price sort runs high to low: a, c, b. The default
        // container sort puts 地栽, 5加仑, 小盆 in that order: b, c, a.
        val a = Plant(varietyName = "朱丽叶", purchasePrice = 30.0, container = "小盆", profileTagsRaw = breeder("David Austin"), createdAt = 1_000)
        val b = Plant(varietyName = "龙沙宝石", purchasePrice = 10.0, container = "地栽", profileTagsRaw = breeder("Meilland"), createdAt = 2_000)
        val c = Plant(varietyName = "蓝色阴雨", purchasePrice = 20.0, container = "5加仑", createdAt = 3_000)
        // b's 5 stars beat a's 2, and c has no rating and sorts last. 夜皇后 belongs to another
        // category and must not appear on this page.
        seed(a, b, c, Plant(category = "郁金香", varietyName = "夜皇后"), entries = listOf(
            Entry(kind = "rating", plantId = a.id, stars = 2), Entry(kind = "rating", plantId = b.id, stars = 5)))
        val names = arrayOf("朱丽叶", "龙沙宝石", "蓝色阴雨")
        click("月季")
        waitFor("搜索月季")
        assertEquals(listOf("龙沙宝石", "蓝色阴雨", "朱丽叶"), reading(*names)) // 按盆大小, 月季's default
        tap("按价格"); assertEquals(listOf("朱丽叶", "蓝色阴雨", "龙沙宝石"), reading(*names))
        tap("按打分"); assertEquals(listOf("龙沙宝石", "朱丽叶", "蓝色阴雨"), reading(*names))
        tap("最近录入"); assertEquals(listOf("蓝色阴雨", "龙沙宝石", "朱丽叶"), reading(*names)) // newest first
        tap("按育种家")
        // Each breeder heading sits right above its plant. c has no breeder key, so it comes last
        // under 未标注育种家.
        assertEquals(listOf("David Austin", "朱丽叶", "Meilland", "龙沙宝石", "未标注育种家", "蓝色阴雨"),
            reading("David Austin", "Meilland", "未标注育种家", *names))
        assertEquals(0, count("夜皇后"))

        // onNode requires exactly one match, so the search box must be the page's only editable
        // node.
        rule.onNode(hasSetTextAction()).performTextReplacement("宝石")
        waitFor("龙沙宝石")
        // Only names that contain 宝石 remain.
        until { count("朱丽叶") + count("蓝色阴雨") == 0 }
    }

    // Rename the garden (its message shown), a blank name refused (its error shown), currency and language switched.
    @Test fun settingsRenameTheGardenAndSwitchCurrencyAndLanguage() {
        // The 12.0 price is checked at the end, formatted in the currency picked here.
        seed(Plant(varietyName = "朱丽叶", purchasePrice = 12.0))
        waitFor("我的花园")
        menu("菜单"); click("设置")
        // The interaction is looked up again on every action, so later replacements reach the same
        // labelled field.
        val field = rule.onNode(hasText("花园名称") and hasSetTextAction())
        field.performTextReplacement("小院")
        click("保存名称")
        // Shown on the settings page itself, above the app's snackbar.
        until { rule.onAllNodes(hasText("已保存") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("小院", pref("gardenName"))

        // A whitespace-only name counts as blank. It is refused with an error dialog dismissed by
        // 好, and the stored name stays 小院.
        field.performTextReplacement("  ")
        click("保存名称")
        waitFor("请填写花园名称")
        click("好")
        until { count("请填写花园名称") == 0 }
        assertEquals("小院", pref("gardenName"))

        // Options are tapped by their raw codes, and each choice is stored under its preference
        // key as soon as it is tapped.
        tap("eur"); until { pref("currencyCode") == "eur" }
        tap("en"); until { pref("language") == "en" }
        // The language switch re-renders the settings page itself, so its button now reads Save
        // name.
        waitFor("Save name")
        Espresso.pressBack()
        until { count("Save name") == 0 }
        // Back on the garden page the app's labels are in English, while the user's name 小院 is
        // shown as typed.
        waitFor("Garden"); waitFor("小院")
        click("朱丽叶")
        // The plant page shows the 12.0 price with the euro sign and two decimals.
        waitFor("€12.00")
    }

    // A placed widget shows the garden name and summary; its + opens the app's add chooser through MainActivity's link.
    @Test fun widgetShowsTheGardenAndItsLinkOpensTheChooser() {
        val rose = Plant(varietyName = "朱丽叶")
        // The test expects 冰山, with status 挂了, to be left out of the count of plants in care, and
        // expects the log with no date set to count as today's one record.
        seed(rose, Plant(varietyName = "冰山", statusRaw = "挂了"), entries = listOf(Entry(kind = "log", plantId = rose.id, note = "浇透")),
            prefs = mapOf("gardenName" to "小院"))
        // Robolectric's AppWidgetManager shadow places a SprigWidget with its layout, without any
        // launcher.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(SprigWidget::class.java, R.layout.sprig_widget)
        SprigWidget.update(app)
        val view = widgets.getViewFor(id)
        fun text(res: Int) = view.findViewById<TextView>(res)!!.text.toString()
        // Polled, because the widget's text may be set after update returns.
        until { text(R.id.widget_name) == "小院" && text(R.id.widget_info) == "1 株在养 · 今日 1 条记录" }

        view.findViewById<View>(R.id.widget_add)!!.performClick()
        val link = shadowOf(app).nextStartedActivity
        assertEquals(Uri.parse("sprig://add"), link.data)
        // ActivityScenario knows its activity by the intent it started with, which onNewIntent replaces: put it back after.
        val start = rule.activity.intent
        try {
            // Delivers the link to the running MainActivity; the chooser's 成长记录 and 照料记录 options
            // appearing shows that the link opened it.
            rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, link) }
            waitFor("成长记录"); waitFor("照料记录")
        } finally { rule.activity.intent = start }
    }
}
