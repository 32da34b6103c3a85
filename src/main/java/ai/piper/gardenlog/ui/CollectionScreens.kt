/*
 * Builds the full-screen dialogs for the wishlist and for one plant's propagation (cutting)
 * records, each list paired with an editor dialog. Rows are JSON objects. Wishlist rows come from
 * the "wishlist" preference in GardenState, and propagation rows from the plant's raw propagation
 * JSON. Every save or delete goes through GardenViewModel. Each list page keeps the row being
 * edited as a saveable JSON string, with "{}" opening a blank editor, and keys the editor by that
 * string so its fields are reseeded whenever another row is opened. Editors check their text
 * fields inside try blocks and show any thrown message instead of saving.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.GardenState
import ai.piper.gardenlog.GardenViewModel
import ai.piper.gardenlog.data.Plant
import ai.piper.gardenlog.data.Vocabulary
import ai.piper.gardenlog.data.gson
import ai.piper.gardenlog.data.iso
import ai.piper.gardenlog.data.newId
import ai.piper.gardenlog.data.strings
import ai.piper.gardenlog.data.timestamp
import ai.piper.gardenlog.data.jsonRows
import ai.piper.gardenlog.data.rowId
import ai.piper.gardenlog.data.stringList
import ai.piper.gardenlog.data.text
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Shared shell for the list pages: a dialog that ignores the platform default width, a top bar
 * whose back arrow calls the same dismiss as the dialog, an optional actions slot, and a padded,
 * vertically scrolling column for the content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollectionPage(title:String, dismiss:()->Unit, actions:@Composable RowScope.()->Unit={}, content:@Composable ColumnScope.()->Unit) {
    Dialog(onDismissRequest=dismiss, properties=DialogProperties(usePlatformDefaultWidth=false)) { Scaffold(topBar={TopAppBar(title={Text(title)}, navigationIcon={IconButton(dismiss){Icon(Icons.AutoMirrored.Filled.ArrowBack,null)}}, actions=actions)}) { Column(Modifier.padding(it).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),verticalArrangement=Arrangement.spacedBy(12.dp),content=content) } }
}

@Composable
fun WishlistPage(state: GardenState, vm: GardenViewModel, busy: Boolean, dismiss: () -> Unit, buy: (JsonObject) -> Unit) {
    // Holds the row being edited as JSON; "{}" stands for a new entry
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    // A missing preference reads as an empty array. Rows are ordered by their createdAt text,
    // compared as strings with the greatest first, and rows without createdAt compare as null and
    // end up last.
    val rows = jsonRows(state.prefs["wishlist"] ?: "[]").sortedWith(compareByDescending<JsonObject>{it.text("createdAt")})
    // The add button sets editing to "{}", which becomes a null original in the editor, meaning a
    // new wish.
    CollectionPage(phrase("心愿单 · %s","Wishlist · %s","ほしい物 · %s",rows.size),dismiss,{IconButton({editing="{}"},enabled=!busy){Icon(Icons.Default.Add,null)}}) {
        if(rows.isEmpty()) Text("还没有心愿。看到心动的品种，点右上角 ＋ 记下来。")
        // Opening a card serialises the whole row, so the editor receives every field, including
        // ones this list does not show.
        rows.forEach { row -> Card(onClick={editing=row.toString()}) {
            Row(Modifier.padding(10.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(10.dp)) {
                Photo(row.text("photoFileName"),vm.media,Modifier.fillMaxWidth(.22f).height(76.dp))
                Column(Modifier.weight(1f)) { Text(row.text("varietyName")?:"",fontWeight=FontWeight.Bold); row.text("category")?.takeIf{it.isNotBlank()}?.let{Text(it)} }
            }
        }}
    }
    // key(it) throws away the previous editor's remembered fields when a different row is opened.
    // The buy path clears editing before passing the saved row up.
    editing?.let{key(it){WishEditor(JsonParser.parseString(it).asJsonObject.takeIf{row->row.size()!=0},vm,busy,{editing=null}){row->editing=null;buy(row)}}}
}

@Composable private fun WishEditor(original:JsonObject?,vm:GardenViewModel,busy:Boolean,dismiss:()->Unit,buy:(JsonObject)->Unit) {
    var name by rememberSaveable{mutableStateOf(original?.text("varietyName")?:"")}
    // A new wish starts with a preset category, which both ChoiceRow and the free-text field below
    // edit.
    var category by rememberSaveable{mutableStateOf(original?.text("category")?:"月季")}
    var breeder by rememberSaveable{mutableStateOf(original?.text("breeder")?:"")}
    var channel by rememberSaveable{mutableStateOf(original?.text("channel")?:"")}
    var price by rememberSaveable{mutableStateOf(original?.text("price")?:"")}
    var note by rememberSaveable{mutableStateOf(original?.text("note")?:"")}
    var photo by rememberSaveable{mutableStateOf(original?.text("photoFileName"))}
    var error by rememberSaveable{mutableStateOf<String?>(null)}
    var deleting by remember{mutableStateOf(false)}
    // The id is remembered, so repeated saves of a new wish reuse one id rather than minting a
    // fresh one on each save.
    val id=rememberSaveable{original?.rowId()?:newId()}
    // Validates and stores the wish, then hands the saved row to the callback
    fun save(then:(JsonObject)->Unit){try{if(name.isBlank())throw IllegalArgumentException("请填写品种名称");val parsedPrice=price.takeIf{it.isNotBlank()}?.toDoubleOrNull()?.takeIf{it.isFinite()&&it>=0.0}?:if(price.isBlank())null else throw IllegalStateException("价格请输入非负数字");val row=(original?.deepCopy()?: JsonObject()).apply{addProperty("id",id); addProperty("varietyName",name.trim()); addProperty("category",category.trim().takeIf{it.isNotBlank()}); addProperty("breeder",breeder.trim().takeIf{it.isNotBlank()}); addProperty("channel",channel.trim().takeIf{it.isNotBlank()}); addProperty("price",parsedPrice); addProperty("note",note.trim().takeIf{it.isNotBlank()}); addProperty("photoFileName",photo); addProperty("createdAt",original?.text("createdAt")?:iso(ai.piper.gardenlog.data.now()))};vm.saveWish(row,original?.rowId()){then(row)}}catch(t:Exception){error=t.message}}
    // Both buttons run the same save. The frame's save just closes, while the bottom button hands
    // the saved row on to buy. Only the first picked photo is kept, and the delete link appears
    // only for an existing wish.
    EditorFrame("心愿详情",busy,dismiss,{save{dismiss()}}){ error?.let{Text(it,color=MaterialTheme.colorScheme.error)}; Field("想要的品种 *",name){name=it}; ChoiceRow(Vocabulary.categories,category){category=it}; Field("分类",category){category=it}; Field("育种家",breeder){breeder=it}; Field("渠道",channel){channel=it}; Field("价格",price){price=it}; Field("备注",note,{note=it},false); Photo(photo,vm.media,Modifier.fillMaxWidth().height(180.dp)); PhotoActions(vm,busy){photo=it.firstOrNull()}; if(photo!=null)TextButton({photo=null},enabled=!busy){Icon(Icons.Default.Delete,null);Text("移除照片")}; Button({save(buy)},Modifier.fillMaxWidth(),enabled=!busy){Text("记入入库")}; if(original!=null)TextButton({deleting=true},enabled=!busy){Text("删除心愿",color=MaterialTheme.colorScheme.error)} }
    // Deletion calls saveWish with a null row and the original id. deleting uses plain remember,
    // so the confirmation is not restored after a configuration change.
    if(deleting)AlertDialog({deleting=false},confirmButton={TextButton({vm.saveWish(null,original?.rowId()){dismiss()}},enabled=!busy){Text("删除",color=MaterialTheme.colorScheme.error)}},dismissButton={TextButton({deleting=false}){Text("取消")}},title={Text("确认删除这项心愿？")})
}

/**
 * Parses propagationRaw again on every access; nothing is cached.
 */
private val Plant.propagations: List<JsonObject> get() = jsonRows(propagationRaw)

@Composable
fun PropagationPage(plant: Plant, vm: GardenViewModel, busy: Boolean, dismiss: () -> Unit, kept: (Plant) -> Unit) {
    // Holds the record being edited as JSON; "{}" stands for a new record
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    // Opens the editor that creates a new plant with this one as its mother.
    var keep by rememberSaveable { mutableStateOf(false) }
    CollectionPage(phrase("扦插 · %s","Propagation · %s","挿し木 · %s",plant.varietyName),dismiss,{IconButton({editing="{}"},enabled=!busy){Icon(Icons.Default.Add,null)}}) {
        Button({keep=true},Modifier.fillMaxWidth(),enabled=!busy){Icon(Icons.Default.Refresh,null);Text("自留母株")}
        // Records sort by parsed date, newest first, and records without a date sort last.
        val rows=plant.propagations.sortedByDescending{it.text("date")?.let{d->timestamp(d)}}
        if(rows.isEmpty())Text("尚无扦插记录。")
        // A missing or JSON-null cuttingCount shows as 0, and a missing survivedCount shows the
        // pending label rather than 0.
        rows.forEach{row->val success=row["survivedCount"]?.takeIf{e->!e.isJsonNull};Card(onClick={editing=row.toString()}){Row(Modifier.padding(12.dp).fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween){Column(Modifier.weight(1f)){Text("扦插 ${row["cuttingCount"]?.takeIf{e->!e.isJsonNull}?.asInt?:0} 条，成活 ${success?.asInt?:"待确认"}");Text(row.text("date")?.let{d->shortDate(timestamp(d))}?:"",style=MaterialTheme.typography.bodySmall)};Icon(Icons.Default.Edit,null)}}}
    }
    editing?.let{key(it){PropagationEditor(plant,JsonParser.parseString(it).asJsonObject.takeIf{row->row.size()!=0},vm,busy){editing=null}}}
    // Once a kept plant is created, the dialog closes before kept receives the new Plant.
    if(keep)KeepCuttingEditor(plant,vm,busy,{keep=false}){keep=false;kept(it)}
}

@Composable private fun PropagationEditor(plant:Plant,original:JsonObject?,vm:GardenViewModel,busy:Boolean,dismiss:()->Unit) {
    // The field holds the day as text rendered by inputDate, starting from the stored timestamp or
    // from now.
    var date by rememberSaveable{mutableStateOf(inputDate(original?.text("date")?.let{timestamp(it)}?:ai.piper.gardenlog.data.now()))}
    var cuttings by rememberSaveable{mutableStateOf(original?.text("cuttingCount")?:"1")}
    var survived by rememberSaveable{mutableStateOf(original?.text("survivedCount")?:"")}
    var gifted by rememberSaveable{mutableStateOf(original?.text("giftedCount")?:"")}
    var note by rememberSaveable{mutableStateOf(original?.text("note")?:"")}
    // Photo paths are held as a JSON array string and decoded with strings() wherever they are
    // read or changed.
    var photos by rememberSaveable{mutableStateOf(gson.toJson(original?.stringList("photos")?: emptyList<String>()))}
    var error by rememberSaveable{mutableStateOf<String?>(null)}
    var deleting by remember{mutableStateOf(false)}
    // Blank means not recorded and gives null. "5" gives 5, while "2.5" or "x" throws, and the
    // message is shown.
    fun count(value:String)=if(value.isBlank())null else value.toIntOrNull()?:throw IllegalStateException("数量请输入整数")
    // An unchanged date field keeps the stored timestamp instead of re-parsing the day
    fun save() { try{val result=(original?.deepCopy()?:JsonObject()).apply{addProperty("id",original?.rowId()?:newId());addProperty("date",original?.text("date")?.takeIf{inputDate(timestamp(it))==date}?:iso(parseDate(date)));addProperty("cuttingCount",count(cuttings));addProperty("survivedCount",count(survived));addProperty("giftedCount",count(gifted));addProperty("note",note.trim().takeIf{it.isNotBlank()});add("photos",JsonParser.parseString(photos))};vm.savePropagation(plant.id,result,original?.rowId(),dismiss)}catch(t:Exception){error=t.message} }
    // Picking photos appends every returned path. Removing uses list minus, which drops only the
    // first equal path.
    EditorFrame("记录扦插",busy,dismiss,::save){ error?.let{Text(it,color=MaterialTheme.colorScheme.error)}; Field("日期 YYYY-MM-DD",date){date=it}; Field("扦插枝数",cuttings){cuttings=it}; Field("成活数（可稍后回填）",survived){survived=it}; Field("送出数",gifted){gifted=it}; Field("备注",note,{note=it},false); PhotoActions(vm,busy){photos=gson.toJson(strings(photos)+it)}; strings(photos).forEach{path->Photo(path,vm.media,Modifier.fillMaxWidth().height(150.dp));TextButton({photos=gson.toJson(strings(photos)-path)}){Text("移除照片")}}; if(original!=null)TextButton({deleting=true}){Text("删除",color=MaterialTheme.colorScheme.error)} }
    // Deletion passes a null record with the original id, in the same way as the wish delete.
    if(deleting)AlertDialog({deleting=false},confirmButton={TextButton({vm.savePropagation(plant.id,null,original?.rowId()){dismiss()}},enabled=!busy){Text("删除",color=MaterialTheme.colorScheme.error)}},dismissButton={TextButton({deleting=false}){Text("取消")}},title={Text("确认删除这条扦插记录？")})
}

@Composable private fun KeepCuttingEditor(mother:Plant,vm:GardenViewModel,busy:Boolean,dismiss:()->Unit,kept:(Plant)->Unit) {
    var container by rememberSaveable{mutableStateOf("")}
    var location by rememberSaveable{mutableStateOf("")}
    var date by rememberSaveable{mutableStateOf(inputDate(ai.piper.gardenlog.data.now()))}
    var note by rememberSaveable{mutableStateOf("")}
    var error by remember{mutableStateOf<String?>(null)}
    // Blank fields are sent as null. If parseDate throws on a malformed date, the message is shown
    // and the dialog stays open. The new Plant reaches kept through keepCutting's callback.
    EditorFrame("自留子株",busy,dismiss,{try{vm.keepCutting(mother.id,container.takeIf{it.isNotBlank()},location.takeIf{it.isNotBlank()},parseDate(date),note.takeIf{it.isNotBlank()}){kept(it)}}catch(t:Exception){error=t.message}}){ Text("继承母株的品种、封面和特性，购入信息留空。");error?.let{Text(it,color=MaterialTheme.colorScheme.error)};Field("容器",container){container=it};Field("位置",location){location=it};Field("上盆日期 YYYY-MM-DD",date){date=it};Field("备注",note,{note=it},false) }
}
