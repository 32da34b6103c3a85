/*
 * End-to-end tests of the statistics page, wish list, propagation records, category management,
 * weather, backup and restore, and photo, video, poster and comparison flows. Each test seeds rows
 * through dao, drives the screens by visible text, labels or position, then checks stored rows or
 * screen text with until and waitFor. Pages open as dialogs, which lets helpers tell page buttons
 * apart from the garden screen behind them. The nested Tree provider serves a folder on disk as a
 * document tree for the folder restore.
 */
package ai.piper.gardenlog

import ai.piper.gardenlog.data.*
import ai.piper.gardenlog.ui.parseDate
import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.MediaStore
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.zip.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class CollectionJobsTest : AppTest() {
    /**
     * Looked up on every access from the current activity, so it is the same instance the screens
     * use.
     */
    private val vm get() = ViewModelProvider(rule.activity)[GardenViewModel::class.java]
    private fun plant(id: String) = io { dao.plant(id)!! }
    /**
     * The wish list is a JSON array stored under the preference key "wishlist"; a missing row
     * reads as an empty list.
     */
    private fun wishes() = jsonRows(io { dao.preferences() }.firstOrNull { it.key == "wishlist" }?.value ?: "[]")

    /**
     * Takes the first of possibly several matches. The scroll is wrapped because nodes outside a
     * scrollable container throw on it.
     */
    private fun tap(text: String) { waitFor(text); rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick(); rule.waitForIdle() }
    /**
     * Matches an editable field by its label. The whole content is replaced, so passing "" clears
     * it.
     */
    private fun type(label: String, value: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(label) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(label) and hasSetTextAction()).apply { runCatching { performScrollTo() } }.performTextReplacement(value)
    }
    // The plant page is a lazy list: rows below the fold are composed once scrolled to.
    private fun onPlantPage(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("plant-timeline").fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the tagged list until a child matching the matcher is composed and visible.
        return rule.onNodeWithTag("plant-timeline").performScrollToNode(matcher)
    }
    private fun tapOnPlantPage(text: String) { onPlantPage(hasText(text)); tap(text) }
    /**
     * Opens the overflow menu through its content description "菜单".
     */
    private fun menu(item: String) { rule.onNodeWithContentDescription("菜单").performClick(); tap(item) }
    /**
     * Limits the click to the dialog whose subtree holds the title, so same-named buttons
     * elsewhere are not hit.
     */
    private fun inDialog(title: String, button: String) {
        rule.onNode(hasText(button) and hasAnyAncestor(isDialog() and hasAnyDescendant(hasText(title)))).performClick()
        rule.waitForIdle()
    }
    /**
     * Picks the button that shares a parent with the card's title text.
     */
    private fun onCard(card: String, button: String) { rule.onNode(hasText(button) and hasAnySibling(hasText(card))).performClick(); rule.waitForIdle() }

    // Icon buttons and photos carry no label: inside a page, + is the rightmost, back the leftmost.
    private val bare = SemanticsMatcher("clickable, unlabelled") {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }
    /**
     * With inPage true, only nodes inside a dialog count. The node with the highest score is
     * clicked, and maxBy throws if none match.
     */
    private fun tapBare(inPage: Boolean = true, score: (Rect) -> Float) {
        val all = rule.onAllNodes(if (inPage) bare and hasAnyAncestor(isDialog()) else bare)
        val nodes = all.fetchSemanticsNodes()
        all[nodes.indices.maxBy { score(nodes[it].boundsInRoot) }].performClick(); rule.waitForIdle()
    }
    /**
     * Largest left edge, so the rightmost button.
     */
    private fun plus() = tapBare { it.left }
    private fun back() = tapBare { -it.left }

    /**
     * image() writes share/pick.png, which is then copied over the target.
     */
    private fun png(target: File) = image().let { File(app.cacheDir, "share/pick.png").copyTo(target, overwrite = true) }
    /**
     * Places a PNG under filesDir/Media and returns its name for use as a stored photo file name.
     */
    private fun photo(name: String) = name.also { png(File(app.filesDir, "Media/$it")) }
    /**
     * Pops the next activity started through the Application, not the one started for a result.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test fun statisticsShowTheOverviewAndFavouritesThatOpenTheirPlant() {
        val rose = Plant(varietyName = "朱丽叶")
        // Ratings 4 and 5 average to 4.5, the favourite's score. The plant saved with statusRaw
        // "挂了" is counted among the 2 recorded but not the 1 living.
        io { dao.save(rose); dao.save(Plant(varietyName = "冰山", statusRaw = "挂了")); listOf(4, 5).forEach { dao.save(Entry(kind = "rating", plantId = rose.id, stars = it)) } }
        tap("统计")
        waitFor("1 盆在养 · 2 盆记录")
        // Tapping the score opens the plant, whose page shows "开花质量".
        waitFor("表现最好"); tap("4.5")
        waitFor("开花质量")
    }

    @Test fun wishesAreAddedEditedDeletedAndBought() {
        menu("心愿单")
        plus()
        // A price of -5 is refused with a message, and nothing is stored.
        type("想要的品种 *", "夏洛特"); type("价格", "-5"); tap("保存")
        waitFor("价格请输入非负数字")
        assertEquals(emptyList<Any>(), wishes())
        type("价格", "30"); tap("保存")
        waitFor("心愿单 · 1")
        tap("夏洛特"); type("想要的品种 *", "朱丽叶"); tap("保存")
        // The typed price 30 is stored as the text "30.0".
        until { wishes().map { it.text("varietyName") to it.text("price") } == listOf("朱丽叶" to "30.0") }
        tap("朱丽叶"); tap("删除心愿"); inDialog("确认删除这项心愿？", "删除")
        waitFor("心愿单 · 0")
        plus()
        // "记入入库" opens the new-plant form prefilled from the wish. Saving it creates the plant at
        // 45.0 and removes the wish.
        type("想要的品种 *", "夏洛特夫人"); type("价格", "45"); tap("记入入库")
        waitFor("植物 / 品种名称 *"); tap("保存")
        until { io { dao.plants() }.map { it.varietyName to it.purchasePrice } == listOf("夏洛特夫人" to 45.0) && wishes().isEmpty() }
        waitFor("开花质量")
    }

    @Test fun propagationRecordsLiveOnThePlantAndAKeptCuttingOpens() {
        val mother = Plant(varietyName = "朱丽叶")
        io { dao.save(mother) }
        tap("朱丽叶"); tapOnPlantPage("扦插")
        waitFor("尚无扦插记录。")
        plus()
        // February 30 does not exist, so the form rejects the date.
        type("日期 YYYY-MM-DD", "2024-02-30"); tap("保存")
        waitFor("日期请按 YYYY-MM-DD 填写")
        type("日期 YYYY-MM-DD", "2024-05-01"); type("扦插枝数", "6"); type("备注", "阳台"); tap("保存")
        tap("扦插 6 条，成活 待确认")
        // A blank count is saved as none and the row still shows.
        type("扦插枝数", ""); type("成活数（可稍后回填）", "4"); tap("保存")
        waitFor("扦插 0 条，成活 4")
        // Propagation rows are kept as a JSON array on the plant; single() requires exactly one.
        val row = jsonRows(plant(mother.id).propagationRaw).single()
        assertEquals(listOf(null, "4", "阳台"), listOf("cuttingCount", "survivedCount", "note").map { row.text(it) })
        // The stored date must equal what parseDate gives for the typed text.
        assertEquals(parseDate("2024-05-01"), timestamp(row.text("date")!!))
        tap("扦插 0 条，成活 4"); tap("删除"); inDialog("确认删除这条扦插记录？", "删除")
        waitFor("尚无扦插记录。")
        assertEquals("[]", plant(mother.id).propagationRaw)
        // "自留母株" opens a form for a new plant linked to the mother by parentUUID, with the same
        // variety.
        tap("自留母株"); type("容器", "加仑盆"); tap("保存")
        until { io { dao.plants() }.any { it.parentUUID == mother.id && it.container == "加仑盆" && it.varietyName == "朱丽叶" } }
        onPlantPage(hasText("扦插自 朱丽叶"))
    }

    @Test fun categoriesAreReorderedRenamedMovedGivenCoversAndDeleted() {
        val rose = Plant(varietyName = "朱丽叶", coverPhoto = photo("c.png"))
        val mint = Plant(varietyName = "薄荷", category = "阳台")
        io { dao.save(rose); dao.save(mint) }
        menu("整理大类")
        waitFor("月季 · 1 盆")
        rule.onNode(hasText("改名") and hasAnySibling(hasText("月季 · 1 盆"))).assertIsNotEnabled()
        // Moving 月季 down swaps the sort indexes, so 阳台 becomes 0 and 月季 becomes 1.
        rule.onNodeWithContentDescription("下移 月季").performClick()
        until { io { dao.categories() }.map { it.name to it.sortIndex } == listOf("阳台" to 0, "月季" to 1) }
        // Renaming to a new name moves the plant, after a confirmation whose button reads "删除".
        onCard("阳台 · 1 盆", "改名"); type("目标大类名称", "露台"); tap("确定"); inDialog("确认移到 露台？", "删除")
        until { plant(mint.id).category == "露台" }
        menu("整理大类")
        onCard("露台 · 1 盆", "移到别类"); inDialog("将所有植物移到", "月季"); tap("确定"); inDialog("确认移到 月季？", "删除")
        until { plant(mint.id).category == "月季" }
        menu("整理大类")
        // The tallest unlabelled clickable is the plant photo c.png, chosen as the category cover.
        onCard("月季 · 2 盆", "封面"); waitFor("月季 · 封面"); tapBare { it.height }
        until { io { dao.categories() }.single().coverPhoto == "c.png" }
        onCard("月季 · 2 盆", "封面"); tap("恢复默认")
        until { io { dao.categories() }.single().coverPhoto == null }
        // Deleting the category also deletes both of its plants, which leaves the garden empty.
        onCard("月季 · 2 盆", "删除"); inDialog("删除 月季 及其中 2 盆植物？", "删除")
        until { io { dao.plants() }.isEmpty() }
        waitFor("花园还是空的，先添加第一盆植物吧。")
    }

    @Test fun weatherComesForACityOrTheCurrentPlaceAndIsCleared() {
        WeatherStandIn.url
        menu("花园天气")
        type("城市", "杭州"); tap("搜索"); tap("杭州 · 浙江省 · 中国")
        waitFor("三天预报")
        until { vm.weather.value != null }
        val w = vm.weather.value!!
        // A served 57 % rain chance shows as 57 %, not one lower.
        vm.weather.value = w.copy(days = w.days.map { it.copy(probability = 57 / 100.0) })
        waitFor("降水 57%", substring = true)
        vm.weather.value = w
        // One line on the page, one in the strip on the garden screen.
        until { rule.onAllNodesWithText("${w.stamp} ${WeatherClient.condition(w.code).second}").fetchSemanticsNodes().size == 2 }
        // Granting permission and enabling the network provider lets the location request go
        // ahead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        tap("定位")
        // The fix is sent after the tap, so it reaches the listener the tap registered.
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 30.27; longitude = 120.16 })
        waitFor("当前位置 30.27, 120.16")
        until { vm.weather.value != null }
        tap("清除位置")
        waitFor("设置花园位置，看看未来的雨和晴")
        until { vm.weather.value == null }
    }

    @Test fun backupExportsAndRestoresByZipAndFolderButRefusesUnsafeZips() {
        val rose = Plant(varietyName = "朱丽叶", coverPhoto = photo("c.png"))
        io { dao.save(rose) }
        val zip = File(app.cacheDir, "garden.zip")
        fun forget() { io { dao.delete(rose) }; File(app.filesDir, "Media/c.png").delete() }
        // True only when exactly this plant is back with its cover and the media file exists
        // again.
        fun restored() = io { dao.plants() }.map { it.id to it.coverPhoto } == listOf(rose.id to "c.png") && File(app.filesDir, "Media/c.png").isFile
        menu("备份与恢复")
        // The file URI stands for the document the create dialog returned.
        tap("导出 ZIP"); answer(Intent().setData(Uri.fromFile(zip)))
        // Shown on the backup page itself, above the app's snackbar.
        until { rule.onAllNodes(hasText("已备份 1 盆植物、1 个媒体文件") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // A message that arrives as the previous snackbar times out is cleared with it: let that one go first.
        until { rule.onAllNodesWithText("已备份 1 盆植物、1 个媒体文件").fetchSemanticsNodes().isEmpty() }
        forget()
        tap("导入 ZIP"); answer(Intent().setData(Uri.fromFile(zip)))
        waitFor("导入 1 盆，跳过 0 盆已有植物；缺失媒体 0 个")
        assertTrue(restored())

        val evil = File(app.cacheDir, "evil.zip")
        // The entry name climbs out of Media with "..", so the import stops with "备份文件路径无效".
        ZipOutputStream(evil.outputStream()).use { it.putNextEntry(ZipEntry("Media/../evil")); it.write(1) }
        tap("导入 ZIP"); answer(Intent().setData(Uri.fromFile(evil)))
        waitFor("备份文件路径无效"); tap("好")

        // Unpacks the exported zip under docs/root, so the folder import sees the same content.
        ZipInputStream(zip.inputStream()).use { z ->
            generateSequence { z.nextEntry }.forEach { File(Tree.base, "root/${it.name}").apply { parentFile!!.mkdirs() }.outputStream().use { out -> z.copyTo(out) } }
        }
        // Registers Tree under the authority "tree".
        Robolectric.setupContentProvider(Tree::class.java, "tree")
        forget()
        // A tree URI whose document id is "root", resolved by Tree relative to its base.
        tap("导入文件夹"); answer(Intent().setData(DocumentsContract.buildTreeDocumentUri("tree", "root")))
        until { restored() }
    }

    @Test fun photosFromGalleryCameraAndVideoAreViewedSharedPosteredAndCompared() {
        fun poster() = rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("海报预览").fetchSemanticsNodes().isNotEmpty() }
        fun shared() = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        tap("添加植物"); type("植物 / 品种名称 *", "朱丽叶")
        tap("从相册添加"); answer(Intent().setData(image()))
        waitFor("设为封面")
        tap("拍照")
        // Reads the output URI from the camera intent without popping it. The PNG written to
        // cache/camera under that name stands in for the captured shot.
        val shot = shadowOf(rule.activity).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val source = File(app.cacheDir, "camera/${shot.lastPathSegment}").also { png(it) }
        answer(null)
        // Both photos are on the form, and the camera file has been removed after import.
        until { rule.onAllNodesWithText("设为封面").fetchSemanticsNodes().size == 2 && !source.exists() }
        tap("保存")
        until { io { dao.entries() }.any { strings(it.photosRaw).size == 2 } }
        // 64 bytes, each set to 1, are enough to be accepted as the chosen video.
        val clip = File(app.cacheDir, "share/clip.mp4").apply { writeBytes(ByteArray(64) { 1 }) }
        tapOnPlantPage("记录"); tap("添加视频"); answer(Intent().setData(FileProvider.getUriForFile(app, "${app.packageName}.files", clip)))
        waitFor("更换视频"); tap("保存")
        until { io { dao.entries() }.any { it.videoFileName != null } }

        tapOnPlantPage("▶ 播放视频")
        assertEquals(Intent.ACTION_VIEW to "video/*", started().let { it.action to it.type })
        tapOnPlantPage("照片")
        // Scrolls to an unlabelled item, then taps the leftmost one on the whole screen, opening
        // the photo viewer at photo 1 of 2.
        onPlantPage(bare); tapBare(inPage = false) { -it.left }
        waitFor("照片 1 / 2")
        tap("分享")
        // Sharing starts a chooser; shared() reads the wrapped intent from EXTRA_INTENT.
        assertEquals("image/*", shared().type)
        back()
        tapOnPlantPage("海报")
        poster(); tap("分享")
        val png = shared()
        assertEquals("image/png", png.type)
        // The shared poster file name begins with "poster-".
        assertTrue(png.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment!!.startsWith("poster-"))
        back()
        tapOnPlantPage("对比")
        waitFor("前后对比"); tap("下一张"); tap("制作海报")
        poster()
    }

    // A file manager's tree over cache/docs (ids are paths below it) for the DocumentsContract URIs that
    // DocumentFile reads. Robolectric's resolver calls the pre-O query, which DocumentsProvider refuses.
    class Tree : ContentProvider() {
        /**
         * Computed on each access, so it follows the Application of the current test.
         */
        companion object { val base: File get() = File(RuntimeEnvironment.getApplication().cacheDir, "docs") }
        override fun onCreate() = true
        /**
         * Child listings end in "children": files under base/id are listed as "id/name". Any other
         * URI returns a single row for its own id. Only id and display name are filled, and list()
         * fails if the id is not a directory.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val id = DocumentsContract.getDocumentId(uri)
            val ids = if (uri.lastPathSegment == "children") File(base, id).list()!!.map { "$id/$it" } else listOf(id)
            return MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)).apply {
                ids.forEach { newRow().add(Document.COLUMN_DOCUMENT_ID, it).add(Document.COLUMN_DISPLAY_NAME, File(it).name) }
            }
        }
        /**
         * Always opens read-only, whatever mode is asked for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
