/*
 * Shows the garden weather as a compact card and as a full page where the user picks a forecast
 * location. Both read the forecast, error and busy flows from GardenViewModel and treat the
 * "weatherLocation" preference, a JSON-encoded WeatherPlace, as the switch between having a
 * location and not. The page finds a place by city search through WeatherClient.search or by a
 * one-off device location fix mapped through WeatherClient.nearest. Choosing a place saves it,
 * then asks the view model to refresh.
 */
package ai.piper.gardenlog.ui

import ai.piper.gardenlog.GardenState
import ai.piper.gardenlog.GardenViewModel
import ai.piper.gardenlog.data.WeatherClient
import ai.piper.gardenlog.data.WeatherPlace
import ai.piper.gardenlog.data.gson
import ai.piper.gardenlog.data.now
import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.math.roundToInt

/**
 * Summary card; tapping anywhere on it calls open. The missing-location case is checked before the
 * forecast, so a cached forecast is hidden once the location is cleared.
 */
@Composable
fun WeatherStrip(state: GardenState, vm: GardenViewModel, open: () -> Unit) {
    val weather by vm.weather.collectAsState()
    val error by vm.weatherError.collectAsState()
    val busy by vm.weatherBusy.collectAsState()
    Card(onClick = open, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            when {
                state.prefs["weatherLocation"].isNullOrBlank() -> Text("设置花园位置，看看未来的雨和晴")
                // With no forecast yet, a running update wins, then any fetch error, then the
                // tap-to-update hint.
                weather == null -> Text(if (busy) "正在更新天气…" else error ?: "点此更新天气")
                else -> {
                    val w = weather!!
                    Text("${w.stamp} ${WeatherClient.condition(w.code).second}")
                    WeatherClient.advice(w, state.plants, state.entries).forEach { Text(it, fontSize = 12.sp) }
                    // A forecast and an error together mean a stale forecast is shown with a
                    // warning.
                    if (error != null) Text("更新失败，显示上次预报", fontSize = 11.sp, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

/**
 * Full weather page. Search and location lookups keep their own searching and error state here,
 * apart from the view model's busy and error flows for fetching.
 */
@Composable
fun WeatherPage(state: GardenState, vm: GardenViewModel, dismiss: () -> Unit) {
    val weather by vm.weather.collectAsState()
    val busy by vm.weatherBusy.collectAsState()
    val fetchError by vm.weatherError.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the typed city survives activity recreation; results, the searching flag and the local
    // error reset.
    val city = rememberSaveable { mutableStateOf("") }
    val results = remember { mutableStateOf<List<WeatherPlace>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Saves the place as the weather location, refreshes the forecast and clears the search results.
    fun choose(place: WeatherPlace) {
        // The refresh is passed as setPreference's callback, not called right after it.
        vm.setPreference("weatherLocation", gson.toJson(place)) { vm.refreshWeather(true) }
        results.value = emptyList()
    }

    // Result of the coarse-location permission request launched by the locate button; a fix is
    // only sought once permission is granted.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) scope.launch {
            searching.value = true
            error.value = null
            try {
                // Null covers both a timeout and a failed request; exceptions thrown by nearest
                // land in the catch below.
                val location = currentLocation(context)
                if (location == null) error.value = "无法获取当前位置"
                else choose(WeatherClient.nearest(location.latitude, location.longitude))
            } catch (e: Exception) {
                error.value = e.message ?: "定位失败"
            } finally {
                searching.value = false
            }
        }
        else error.value = "定位未授权，可以直接搜索城市"
    }
    CollectionPage("花园天气", dismiss) {
        Text("搜索城市或使用当前位置。所选位置会发送给 Open-Meteo 获取预报，不上传花园记录。", fontSize = 12.sp)
        Row(verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                city.value,
                { city.value = it },
                label = { Text("城市") },
                modifier = Modifier.weight(1f),
                singleLine = true,
            )
            TextButton(
                {
                    scope.launch {
                        searching.value = true
                        error.value = null
                        try {
                            results.value = WeatherClient.search(city.value.trim())
                        } catch (e: Exception) {
                            error.value = e.message ?: "搜索失败"
                        } finally {
                            searching.value = false
                        }
                    }
                },
                enabled = city.value.trim().length >= 2 && !searching.value,
            ) { Text("搜索") }
            TextButton(
                { permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION) },
                enabled = !searching.value,
            ) { Text("定位") }
        }
        if (searching.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        results.value.forEach { place ->
            OutlinedButton({ choose(place) }) { Text(place.name) }
        }
        if (!state.prefs["weatherLocation"].isNullOrBlank()) {
            // Parsed again on each recomposition from the JSON that choose stored.
            val chosen = gson.fromJson(state.prefs["weatherLocation"], WeatherPlace::class.java)
            Text(chosen.name)
            Row(verticalAlignment = Alignment.Top) {
                TextButton({ vm.refreshWeather(true) }, enabled = !busy) { Text("刷新") }
                // Clearing stores an empty string, which the blank checks above treat as no
                // location.
                TextButton({ vm.setPreference("weatherLocation", "") { vm.refreshWeather() } }) { Text("清除位置") }
            }
        }
        // Only one error is shown below, and the page's own search or location error takes
        // precedence over the fetch error.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        (error.value ?: fetchError)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        weather?.let { w ->
            Text("${w.stamp} ${WeatherClient.condition(w.code).second}")
            WeatherClient.advice(w, state.plants, state.entries).forEach { Text(it, fontSize = 14.sp) }
            SectionTitle("三天预报")
            // Day dates use the forecast's own timezone, not the device's, so they match the place
            // chosen.
            w.days.forEach { day ->
                val date = Instant.ofEpochMilli(day.time).atZone(ZoneId.of(w.timezone)).toLocalDate()
                // Probability is a fraction shown rounded, e.g. 0.357 gives 36%; toInt truncates
                // temperatures toward zero, so −2.7° shows as −2°.
                Text("$date  ${WeatherClient.condition(day.code).first} ${day.low.toInt()}–${day.high.toInt()}°  降水 ${(day.probability * 100).roundToInt()}%")
            }
            SectionTitle("未来 24 小时")
            // Entries timed before now() are dropped first, so after a late refresh the list
            // starts at the current hour and holds at most 24 entries.
            w.hours.filter { it.time >= now() }.take(24).forEach { hour ->
                val time = Instant.ofEpochMilli(hour.time).atZone(ZoneId.of(w.timezone)).toLocalTime()
                Text("$time  ${hour.temperature.toInt()}°  降水 ${(hour.probability * 100).roundToInt()}% · ${hour.rain} mm", fontSize = 13.sp)
            }
            // The fetch time uses the device zone; zeroing seconds and nanos makes LocalTime print
            // as hours and minutes only.
            Text("更新于 ${Instant.ofEpochMilli(w.fetchedAt).atZone(ZoneId.systemDefault()).toLocalTime().withSecond(0).withNano(0)}", fontSize = 11.sp)
        }
        TextButton({
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://open-meteo.com/")))
        }) { Text("天气来源：Open‑Meteo") }
    }
}

// Single location fix from the network provider (or GPS when it is off); null on failure or after 20 s.
private suspend fun currentLocation(context: Context): Location? = withTimeoutOrNull(20_000) {
    // The callback-based request is bridged into the suspend function; withTimeoutOrNull cancels
    // it after 20 s.
    suspendCancellableCoroutine { continuation ->
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is picked whenever the network provider is off, without checking whether GPS is
        // enabled.
        val provider = if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Unregistering first keeps the listener from firing again after the single fix.
                manager.removeUpdates(this)
                // The isActive check avoids resuming a continuation already cancelled by the
                // timeout.
                if (continuation.isActive) continuation.resume(location)
            }
        }
        // On timeout the listener is removed, so no request outlives the call.
        continuation.invokeOnCancellation { manager.removeUpdates(listener) }
        try {
            // Updates are delivered on the main looper. Any exception from the request resumes
            // with null, the same result as no fix.
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
        } catch (_: Exception) { if (continuation.isActive) continuation.resume(null) }
    }
}
