/*
 * Hosts the whole Compose UI. SprigApp collects the view model's state, busy flag, message and
 * error, and keeps navigation as plain state (tab, category, plantId, page) plus short-lived
 * overlays (menu, chooser, editor, deleting). The screen follows a fixed priority: a plant that
 * exists, then a category, then the activity or stats tab, otherwise the garden. Pages, editors
 * and dialogs are composed after the Scaffold, so they sit above it. The log, rating and care
 * editors below build Entry copies and hand them to the view model, whose callback closes them.
 * The backup and settings pages call the view model directly and show its message themselves.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.GardenViewModel
import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.Vocabulary
import ai.piper.gardenlog.data.gson
import ai.piper.gardenlog.data.now
import ai.piper.gardenlog.data.strings
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalFlorist
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.JsonObject

// One open editor: its kind ("plant", "log", "rating", "care"), the plant it starts from, the
// entry it edits and, for a new log or care record, a preset tag or care type.
private data class EditorRequest(val kind: String, val plant: Plant? = null, val entry: Entry? = null, val preset: String? = null, val wish: JsonObject? = null)

/**
 * The composition root: garden, activity and statistics tabs, the category and plant pages, and
 * every editor and page the app reaches. A `sprig://add` link opens the same chooser as the + button.
 */
@Composable
fun SprigApp(link: String?) {
    val vm: GardenViewModel = viewModel()
    val state by vm.state.collectAsState()
    val busy by vm.busy.collectAsState()
    val message by vm.message.collectAsState()
    val error by vm.error.collectAsState()
    var tab by rememberSaveable { mutableStateOf("garden") }
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var plantId by rememberSaveable { mutableStateOf<String?>(null) }
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    /**
     * Plain remember: the menu, the chooser, an open editor and a pending delete are lost on a
     * configuration change, unlike the saveable navigation above.
     */
    var menu by remember { mutableStateOf(false) }
    var chooser by remember { mutableStateOf(false) }
    var editor by remember { mutableStateOf<EditorRequest?>(null) }
    var deleting by remember { mutableStateOf<Plant?>(null) }
    val snackbar = remember { SnackbarHostState() }
    /**
     * Looked up again on every state change, so a deleted plant's id yields null and the app falls
     * back to the list screens even though plantId is still set.
     */
    val plant = state.plants.firstOrNull { it.id == plantId }
    val gardenName = state.prefs["gardenName"] ?: "我的花园"

    LaunchedEffect(link) {
        val uri = link?.let(Uri::parse) ?: return@LaunchedEffect
        category = null; page = null; editor = null
        when (uri.host) {
            "add" -> { plantId = null; chooser = true }
            "plant" -> plantId = uri.lastPathSegment
            else -> { plantId = null; tab = "garden" }
        }
    }
    /**
     * Runs on the first composition and again whenever the weatherLocation preference changes.
     */
    LaunchedEffect(state.prefs["weatherLocation"]) { vm.refreshWeather() }
    /**
     * showSnackbar suspends until the snackbar closes, and compareAndSet clears the message only
     * if it is still the same one, so a newer message posted meanwhile survives and is shown next.
     */
    LaunchedEffect(message) { message?.let { snackbar.showSnackbar(it); vm.message.compareAndSet(it, null) } }
    /**
     * Enabled only while a plant or category is open. The plant closes first, so a plant opened
     * from a category goes back to that category and then to the tabs.
     */
    BackHandler(plantId != null || category != null) { if (plantId != null) plantId = null else category = null }

    /**
     * The editor kind comes from entry.kind, and the entry's plant is found by id, which is null
     * if that plant no longer exists.
     */
    fun openEditor(entry: Entry) { editor = EditorRequest(entry.kind, state.plants.firstOrNull { it.id == entry.plantId }, entry) }
    /**
     * Deletes an entry with an empty completion callback, so no navigation changes afterwards.
     */
    fun delete(entry: Entry) = vm.delete(entry) {}

    /**
     * Provides the current prefs to every LocalGardenPreferences reader, such as the plant
     * editor's price field and the settings page.
     */
    CompositionLocalProvider(LocalGardenPreferences provides state.prefs) {
        MaterialTheme {
            Scaffold(
                topBar = {
                    if (plant == null) TopAppBar(
                        title = { if (category == null) Text(gardenName) else OutlinedTextField(query, { query = it }, placeholder = { Text(phrase("搜索%s", "Search %s", "%sを検索", localized(category!!))) }, singleLine = true) },
                        navigationIcon = { if (category != null) IconButton({ category = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
                        actions = {
                            if (tab == "garden" && category == null) {
                                // Shown only on the garden tab at the top level; the toggle writes
                                // the gardenViewMode preference, which GardenScreen reads back
                                // below.
                                val grid = state.prefs["gardenViewMode"] == "grid"
                                IconButton({ vm.setGardenView(if (grid) "list" else "grid") }) { Icon(if (grid) Icons.AutoMirrored.Filled.List else Icons.Default.GridView, if (grid) "列表" else "网格") }
                            }
                            IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, "菜单") }
                            DropdownMenu(menu, { menu = false }) {
                                // Each item closes the menu and sets page to its key, and the page
                                // switch after the Scaffold draws it.
                                listOf("wishlist" to "心愿单", "categories" to "整理大类", "weather" to "花园天气", "backup" to "备份与恢复", "settings" to "设置").forEach { (key, label) ->
                                    DropdownMenuItem({ Text(label) }, { menu = false; page = key })
                                }
                            }
                        },
                    )
                },
                bottomBar = {
                    if (plant == null && category == null) NavigationBar {
                        // The keys here are the same tab values the screen switch below tests.
                        listOf(Triple("garden", "花园", Icons.Default.LocalFlorist), Triple("activity", "动态", Icons.Default.History), Triple("stats", "统计", Icons.Default.BarChart)).forEach { (key, label, icon) ->
                            NavigationBarItem(tab == key, { tab = key }, { Icon(icon, null) }, label = { Text(label) })
                        }
                    }
                },
                floatingActionButton = { if (plant == null) FloatingActionButton({ chooser = true }) { Icon(Icons.Default.Add, "添加") } },
                snackbarHost = { SnackbarHost(snackbar) },
            ) { padding ->
                Box(Modifier.padding(padding).fillMaxSize()) {
                    // Priority order: a plant that exists, then a category, then the tab; any
                    // other tab value falls through to the garden.
                    when {
                        // PlantScreen's add callback maps action kinds: bloom opens a log preset
                        // to 盛放, repot opens a care record preset to 换盆, log, rating and care open
                        // their editors, and any other kind becomes the page name, such as cover.
                        plant != null -> PlantScreen(plant, state.entries, vm.media, state.prefs, { page = "traits" },
                            { kind ->
                                when (kind) {
                                    "log", "rating", "care" -> editor = EditorRequest(kind, plant)
                                    "bloom" -> editor = EditorRequest("log", plant, preset = "盛放")
                                    "repot" -> editor = EditorRequest("care", plant, preset = "换盆")
                                    else -> page = kind
                                }
                            },
                            { openEditor(it) }, ::delete, { plantId = null }, { editor = EditorRequest("plant", plant) }, { deleting = plant },
                            { file -> vm.cover(plant.id, file) {} })
                        // Opening a plant from a category leaves the category set, so back returns
                        // to the filtered list.
                        category != null -> CategoryScreen(category!!, state.plants, state.entries, vm.media, query, state.prefs) { plantId = it.id }
                        // A milestone that is not an arrival opens its plant with the propagation
                        // page on top.
                        tab == "activity" -> ActivityScreen(state.plants, state.entries, vm.media, { openEditor(it) }, ::delete) { milestone, arrival ->
                            plantId = milestone.id; if (!arrival) page = "propagation"
                        }
                        tab == "stats" -> FullStatsScreen(state.plants, state.entries) { plantId = it.id }
                        else -> GardenScreen(state.plants, state.entries, state.categories, vm.media, state.prefs["gardenViewMode"] == "grid", state.prefs,
                            { WeatherStrip(state, vm) { page = "weather" } }, { plantId = it.id }, { category = it; query = "" }, { editor = EditorRequest("plant") })
                    }
                }
            }

            // The chooser has no confirm button. Each choice closes it and opens an editor with no
            // plant, so the log editor offers a plant choice and the care editor starts on the
            // whole garden.
            if (chooser) AlertDialog({ chooser = false }, confirmButton = {}, dismissButton = { TextButton({ chooser = false }) { Text("取消") } }, title = { Text("添加") }, text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("plant" to "添加植物", "log" to "成长记录", "care" to "照料记录").forEach { (kind, label) ->
                        OutlinedButton({ chooser = false; editor = EditorRequest(kind) }, Modifier.fillMaxWidth()) { Text(label) }
                    }
                }
            })
            // Garden-wide pages are drawn whether or not a plant is open; the plant-only keys
            // below do nothing unless a plant is found.
            when (page) {
                "wishlist" -> WishlistPage(state, vm, busy, { page = null }) { editor = EditorRequest("plant", wish = it) }
                "categories" -> CategoryManager(state, vm, busy, { page = null }) { category = null }
                "weather" -> WeatherPage(state, vm) { page = null }
                "backup" -> BackupPage(vm, busy) { page = null }
                "settings" -> SettingsPage(gardenName, vm, busy) { page = null }
            }
            if (plant != null) when (page) {
                "traits" -> TraitEditor(plant, state.plants, state.prefs, vm, busy, { page = null })
                "propagation" -> PropagationPage(plant, vm, busy, { page = null }) { page = null; plantId = it.id }
                "cover" -> PhotoSelectionPage("换封面", plantPhotos(plant, state.entries), vm, { page = null }) { file -> vm.cover(plant.id, file) { page = null } }
                "poster" -> PosterPage(plant.varietyName, plant.category, plantPhotos(plant, state.entries), vm.media, gardenName) { page = null }
                "compare" -> ComparePage(plant, state.entries, vm.media, gardenName) { page = null }
            }
            // Editors are composed after the pages, so an editor opened from a page such as the
            // wishlist appears above it.
            editor?.let { request ->
                val close = { editor = null }
                // A saved plant opens its page, and a plant made from a wish also closes the
                // wishlist page.
                when (request.kind) {
                    "plant" -> PlantEditorDialog(request.plant, request.wish, vm, busy, close) { saved -> if (request.wish != null) page = null; plantId = saved.id }
                    "log" -> LogEditor(request, state.plants, vm, busy, close)
                    "rating" -> RatingEditor(request, vm, busy, close)
                    "care" -> CareEditor(request, state.plants, vm, busy, close)
                }
            }
            // Confirming deletes the plant, and only the view model's callback clears deleting and
            // plantId; the button is disabled while busy.
            deleting?.let { doomed ->
                AlertDialog({ deleting = null }, confirmButton = { TextButton({ vm.delete(doomed) { deleting = null; plantId = null } }, enabled = !busy) { Text("删除", color = MaterialTheme.colorScheme.error) } },
                    dismissButton = { TextButton({ deleting = null }) { Text("取消") } }, title = { Text(phrase("删除「%s」？", "Delete “%s”?", "「%s」を削除しますか？", doomed.varietyName)) },
                    text = { Text("它的照片和记录会一起从花园里移除。") })
            }
            // Both the outside-tap dismissal and the button set vm.error back to null.
            error?.let { AlertDialog({ vm.error.value = null }, confirmButton = { TextButton({ vm.error.value = null }) { Text("好") } }, text = { Text(it) }) }
        }
    }
}

// Chooses one plant by name for a record started from the app's +.
@Composable
private fun PlantChoice(plants: List<Plant>, selected: String?, onSelect: (String) -> Unit) {
    // Selection is matched by variety name, so when two plants share a name the first one in the
    // list is always picked.
    ChoiceRow(plants.map { it.varietyName }, plants.firstOrNull { it.id == selected }?.varietyName) { name -> plants.firstOrNull { it.varietyName == name }?.let { onSelect(it.id) } }
}

@Composable
private fun LogEditor(request: EditorRequest, plants: List<Plant>, vm: GardenViewModel, busy: Boolean, dismiss: () -> Unit) {
    val original = request.entry
    // No key is given, so these drafts are tied to this editor's place in the composition and
    // start fresh once it is closed and opened again.
    var plantId by rememberSaveable { mutableStateOf(original?.plantId ?: request.plant?.id) }
    var photos by rememberSaveable { mutableStateOf(strings(original?.photosRaw ?: "[]")) }
    // Existing tags win; a new log with no tags starts with the preset, for example 盛放 from the
    // bloom button.
    var tags by rememberSaveable { mutableStateOf(strings(original?.tagsRaw ?: "[]").ifEmpty { listOfNotNull(request.preset) }) }
    var note by rememberSaveable { mutableStateOf(original?.note.orEmpty()) }
    var video by rememberSaveable { mutableStateOf(original?.videoFileName) }
    var date by rememberSaveable { mutableStateOf(inputDate(original?.date ?: now())) }
    // Defaults to true; the checkbox that changes it appears only for a new log with more than one
    // photo.
    var split by rememberSaveable { mutableStateOf(true) }
    var validation by remember { mutableStateOf<String?>(null) }
    // An imported video name replaces any earlier one, and a cancelled picker returns null and
    // changes nothing.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { vm.importVideo(it) { name -> video = name } } }
    EditorFrame(if (original == null) "成长记录" else "编辑记录", busy, dismiss, {
        try {
            // If the date text is unchanged, the original timestamp is kept, so its time of day
            // survives; otherwise parseDate reads the text.
            val time = original?.date?.takeIf { inputDate(it) == date } ?: parseDate(date)
            // A new log starts from Entry(kind = "log"), and copy keeps every other field of an
            // edited entry; a blank note becomes null.
            val entry = (original ?: Entry(kind = "log")).copy(plantId = plantId, date = time, note = note.trim().ifBlank { null },
                photosRaw = gson.toJson(photos), tagsRaw = gson.toJson(tags), videoFileName = video)
            // split is passed even for edits and single-photo logs, where it stays at its default
            // true.
            vm.saveLogBatch(entry, split, dismiss)
        } catch (e: IllegalArgumentException) { validation = e.message }
    }) {
        validation?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (original == null && request.plant == null) PlantChoice(plants, plantId) { plantId = it }
        // Photos are laid out three to a row; removing uses list minus, which drops only the first
        // copy of that name.
        photos.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { name -> Column(Modifier.weight(1f)) { Photo(name, vm.media, Modifier.fillMaxWidth().size(96.dp)); TextButton({ photos = photos - name }) { Text("移除") } } }
            }
        }
        // Uploaded names are appended after the existing photos.
        PhotoActions(vm, busy) { photos = photos + it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton({ pickVideo.launch("video/*") }, enabled = !busy) { Text(if (video == null) "添加视频" else "更换视频") }
            if (video != null) TextButton({ video = null }) { Text("移除视频") }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip toggles its tag, and the list keeps the order in which tags were added.
            Vocabulary.tags.forEach { tag -> FilterChip(tag in tags, { tags = if (tag in tags) tags - tag else tags + tag }, label = { Text(tag) }) }
        }
        Field("记录", note, { note = it }, false)
        Field("日期 YYYY-MM-DD", date) { date = it }
        if (original == null && photos.size > 1) Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(split, { split = it }); Text("按拍摄日期分成多条") }
    }
}

@Composable
private fun RatingEditor(request: EditorRequest, vm: GardenViewModel, busy: Boolean, dismiss: () -> Unit) {
    val original = request.entry
    // Stars stay null until a choice is made, and saving with no choice passes null stars to
    // vm.save.
    var stars by rememberSaveable { mutableStateOf(original?.stars) }
    var note by rememberSaveable { mutableStateOf(original?.note.orEmpty()) }
    EditorFrame(if (original == null) "开花质量评分" else "编辑评分", busy, dismiss, {
        // A new rating takes the request's plant id, which is null when the request carries no
        // plant.
        vm.save((original ?: Entry(kind = "rating", plantId = request.plant?.id)).copy(stars = stars, note = note.trim().ifBlank { null }), dismiss)
    }) {
        // toInt cannot fail here because the choices are fixed digits from 1 to 5.
        ChoiceRow(listOf("1", "2", "3", "4", "5"), stars?.toString()) { stars = it.toInt() }
        // For example, 3 stars shows ★★★☆☆.
        Text(stars?.let { "★".repeat(it) + "☆".repeat(5 - it) } ?: "请选择 1–5 星")
        Field("备注", note, { note = it }, false)
    }
}

@Composable
private fun CareEditor(request: EditorRequest, plants: List<Plant>, vm: GardenViewModel, busy: Boolean, dismiss: () -> Unit) {
    val original = request.entry
    // Precedence: the edited entry's type, then the preset, then the first care type.
    var type by rememberSaveable { mutableStateOf(original?.typeRaw ?: request.preset ?: Vocabulary.care.first()) }
    // A new record from a plant page starts on that plant; from the app's + it starts on the garden.
    var scope by rememberSaveable { mutableStateOf(original?.scopeRaw ?: if (request.plant != null) "单盆" else "全园") }
    // Starts with the entry's plant or the page's plant, or empty when neither exists.
    var chosen by rememberSaveable { mutableStateOf(listOfNotNull(original?.plantId ?: request.plant?.id)) }
    var category by rememberSaveable { mutableStateOf(original?.category ?: request.plant?.category ?: Vocabulary.categories.first()) }
    // The new container always starts empty, even when editing a repot record.
    var container by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf(original?.note.orEmpty()) }
    var date by rememberSaveable { mutableStateOf(inputDate(original?.date ?: now())) }
    var validation by remember { mutableStateOf<String?>(null) }
    EditorFrame(if (original == null) "照料记录" else "编辑照料", busy, dismiss, {
        try {
            // Same rule as the log editor: unchanged date text keeps the original timestamp.
            val time = original?.date?.takeIf { inputDate(it) == date } ?: parseDate(date)
            // single holds only for the 单盆 scope with exactly one plant chosen.
            val single = scope == "单盆" && chosen.size == 1
            // The plant id is set only for single, and the category only for the 大类 scope;
            // otherwise the original's values are kept, which are null for a new record.
            val entry = (original ?: Entry(kind = "care")).copy(typeRaw = type, date = time, note = note.trim().ifBlank { null },
                scopeRaw = scope, plantId = if (single) chosen.first() else original?.plantId, category = if (scope == "大类") category else original?.category)
            // Several chosen plants become one single-plant record each.
            vm.saveCare(entry, container.takeIf { type == "换盆" }, if (original == null && scope == "单盆" && !single) chosen else emptyList(), dismiss)
        } catch (e: IllegalArgumentException) { validation = e.message }
    }) {
        validation?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        ChoiceRow(Vocabulary.care, type) { type = it }
        // Scope and plant choices are offered only for new records; an edit shows its scope as
        // read-only text.
        if (original == null) {
            ChoiceRow(listOf("单盆", "大类", "全园"), scope) { scope = it }
            when (scope) {
                "单盆" -> FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a plant chip adds or removes its id, so several plants can be chosen
                    // at once.
                    plants.forEach { p -> FilterChip(p.id in chosen, { chosen = if (p.id in chosen) chosen - p.id else chosen + p.id }, label = { Text(p.varietyName) }) }
                }
                "大类" -> ChoiceRow(plants.map { it.category }.distinct().ifEmpty { Vocabulary.categories }, category) { category = it }
            }
        } else Text(phrase("范围：%s", "Scope: %s", "範囲：%s", localized(scope)))
        // The container field is shown only for a new repot, matching the container value passed
        // to saveCare only when the type is 换盆.
        if (type == "换盆" && original == null) ContainerField(container) { container = it }
        Field("备注", note, { note = it }, false)
        Field("日期 YYYY-MM-DD", date) { date = it }
    }
}

@Composable
private fun BackupPage(vm: GardenViewModel, busy: Boolean, dismiss: () -> Unit) {
    // Each launcher hands the chosen Uri to the view model, and a cancelled picker returns null,
    // which does nothing.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri -> uri?.let(vm::export) }
    val importZip = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(vm::importZip) }
    val importFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri -> uri?.let(vm::importFolder) }
    CollectionPage("备份与恢复", dismiss) {
        Text("导出的 ZIP 含 garden.json 和 Media/ 照片。导入会加入当前花园没有的植物和记录，已有的植物跳过。")
        // The app's snackbar lies under this page's window, so the page shows the message itself.
        vm.message.collectAsState().value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // The suggested file name carries today's date through inputDate.
        Button({ export.launch("garden-${inputDate(now())}.zip") }, Modifier.fillMaxWidth(), enabled = !busy) { Text("导出 ZIP") }
        OutlinedButton({ importZip.launch(arrayOf("application/zip", "application/octet-stream")) }, Modifier.fillMaxWidth(), enabled = !busy) { Text("导入 ZIP") }
        // launch(null) opens the folder picker with no starting folder.
        OutlinedButton({ importFolder.launch(null) }, Modifier.fillMaxWidth(), enabled = !busy) { Text("导入文件夹") }
    }
}

@Composable
private fun SettingsPage(gardenName: String, vm: GardenViewModel, busy: Boolean, dismiss: () -> Unit) {
    // The draft starts from the current garden name and is written only when the save button is
    // pressed.
    var name by rememberSaveable { mutableStateOf(gardenName) }
    val prefs = LocalGardenPreferences.current
    CollectionPage("设置", dismiss) {
        Field("花园名称", name) { name = it }
        // The message is set only from the view model's callback, and the text below shows it
        // because this page covers the snackbar.
        Button({ vm.renameGarden(name) { vm.message.value = "已保存" } }, enabled = !busy) { Text("保存名称") }
        vm.message.collectAsState().value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        Text("语言")
        // Language and currency change immediately through setPreference; with nothing stored, the
        // choices show zh and usd.
        ChoiceRow(listOf("zh", "en", "ja"), prefs["language"] ?: "zh") { vm.setPreference("language", it) }
        Text("货币")
        ChoiceRow(listOf("usd", "eur", "gbp", "aud", "cad", "nzd", "chf", "sgd", "jpy", "cny"), prefs["currencyCode"] ?: "usd") { vm.setPreference("currencyCode", it) }
    }
}
