/*
 * Fetches place matches and forecasts from HTTP JSON services and turns them into garden advice.
 * Every request goes through get, which rejects non-2xx replies and reads a size-capped body.
 * search and nearest produce WeatherPlace values, and forecast passes a place's coordinates to
 * decode. decode yields a GardenWeather with millisecond times and 0–1 probabilities, and advice
 * depends on those units when it checks the next 24 hours.
 */
package ai.piper.gardenlog.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

object WeatherClient {
    /**
     * A non-2xx status is thrown as IllegalArgumentException carrying the code. The finally block
     * disconnects whether reading succeeds or fails. The body must parse as a JSON object, or
     * asJsonObject throws.
     */
    private fun get(url: String): JsonObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 12_000
        try {
            if (connection.responseCode !in 200..299) {
                throw IllegalArgumentException("天气服务暂不可用（${connection.responseCode}），请稍后重试")
            }
            val bytes = ByteArrayOutputStream()
            // The stream goes through MediaStore.copyLimited with 2_097_152 (2 MiB) passed as the
            // limit.
            connection.inputStream.use { MediaStore.copyLimited(it, bytes, 2_097_152) }
            return JsonParser.parseString(bytes.toString("UTF-8")).asJsonObject
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Up to eight matches are requested, and a reply without results gives an empty list. Labels
     * join name, admin1 and country after dropping duplicates, so name and admin1 both "X" give "X
     * · country".
     */
    fun search(name: String): List<WeatherPlace> {
        val encoded = URLEncoder.encode(name, "UTF-8")
        return get(System.getProperty("gardenlog.weather.geocoding", "https://geocoding-api.open-meteo.com") + "/v1/search?name=$encoded&count=8&language=zh&format=json")
            .getAsJsonArray("results")
            ?.map { value ->
                val item = value.asJsonObject
                WeatherPlace(
                    listOfNotNull(item.text("name"), item.text("admin1"), item.text("country")).distinct().joinToString(" · "),
                    item.get("latitude").asDouble,
                    item.get("longitude").asDouble
                )
            }.orEmpty()
    }

    /** A location fix becomes a place directly, without a network call. */
    fun nearest(latitude: Double, longitude: Double): WeatherPlace =
        WeatherPlace("当前位置 ${"%.2f".format(Locale.US, latitude)}, ${"%.2f".format(Locale.US, longitude)}", latitude, longitude)

    fun forecast(place: WeatherPlace): GardenWeather {
        // System properties can replace both base URLs. The unixtime format makes times arrive as
        // seconds.
        val url = System.getProperty("gardenlog.weather.forecast", "https://api.open-meteo.com") + "/v1/forecast?latitude=${place.latitude}&longitude=${place.longitude}" +
            "&current=temperature_2m,weather_code&hourly=temperature_2m,precipitation_probability,precipitation" +
            "&daily=temperature_2m_max,temperature_2m_min,precipitation_probability_max,weather_code" +
            "&forecast_days=3&timezone=auto&timeformat=unixtime"
        return decode(get(url))
    }

    /**
     * The current, hourly and daily objects are required, and every series is read at its time
     * array's index. Seconds become milliseconds (1_700_000_000 → 1_700_000_000_000) and
     * percentages become fractions (40 → 0.4). A missing timezone falls back to UTC.
     */
    fun decode(root: JsonObject): GardenWeather {
        val current = root.getAsJsonObject("current")
        val hourly = root.getAsJsonObject("hourly")
        val daily = root.getAsJsonObject("daily")
        return GardenWeather(
            fetchedAt = now(),
            temperature = current.get("temperature_2m").asDouble,
            code = current.get("weather_code").asInt,
            hours = hourly.getAsJsonArray("time").mapIndexed { index, time ->
                WeatherHour(
                    time.asLong * 1_000,
                    hourly.number("temperature_2m", index),
                    hourly.number("precipitation_probability", index) / 100,
                    hourly.number("precipitation", index)
                )
            },
            days = daily.getAsJsonArray("time").mapIndexed { index, time ->
                WeatherDay(
                    time.asLong * 1_000,
                    daily.number("temperature_2m_max", index),
                    daily.number("temperature_2m_min", index),
                    daily.number("precipitation_probability_max", index) / 100,
                    daily.number("weather_code", index).toInt()
                )
            },
            timezone = root.text("timezone") ?: "UTC"
        )
    }

    private fun JsonObject.number(field: String, index: Int): Double = getAsJsonArray(field)[index].asDouble

    /**
     * For example, code 63 falls in 51..67 and gives rain, and any unlisted code gives the generic
     * pair.
     */
    fun condition(code: Int): Pair<String, String> = when (code) {
        0 -> "☀️" to "晴"
        1, 2 -> "⛅" to "多云"
        3 -> "☁️" to "阴"
        45, 48 -> "🌫" to "雾"
        in 51..67, in 80..82 -> "🌧" to "雨"
        in 71..77, 85, 86 -> "❄️" to "雪"
        95, 96, 99 -> "⛈" to "雷雨"
        else -> "🌤" to "天气"
    }

    /**
     * Hours count only if they fall within [at, at + 24 h]. A plant counts as flowering only with
     * a 盛放 log from the last 1_209_600_000 ms (14 days), so one from 15 days ago no longer counts.
     */
    fun advice(weather: GardenWeather, plants: List<Plant>, entries: List<Entry>, at: Long = now()): List<String> {
        val result = mutableListOf<String>()
        val nearHours = weather.hours.filter { it.time in at..(at + 86_400_000L) }
        val laterRain = nearHours.firstOrNull { it.probability >= 0.5 }
        val heavyRain = nearHours.firstOrNull { it.probability >= 0.5 && it.rain >= 2.5 }
        val flowering = plants.filter { plant ->
            plant.statusRaw == "在养" && entries.any {
                it.plantId == plant.id && it.kind == "log" && it.date >= at - 1_209_600_000L &&
                    strings(it.tagsRaw).contains("盛放")
            }
        }
        if (heavyRain != null && flowering.isNotEmpty()) {
            result += "未来 24 小时有中雨以上，盛放中的 ${flowering.take(3).joinToString("、") { it.varietyName }} 可移到避雨处。"
        }
        // With the 43_200_000 ms (12 h) cutoff, a rainy hour 10 h ahead adds the spray warning but
        // one 20 h ahead does not.
        if (laterRain != null && laterRain.time - at <= 43_200_000L) {
            result += "未来 12 小时有雨，暂缓打药，避免冲刷。"
        }
        // This needs no rainy hour in the next 24 h and both first days below 0.5. Without any
        // previous 打药 entry it adds nothing.
        if (laterRain == null && weather.days.size >= 2 && weather.days.take(2).all { it.probability < 0.5 }) {
            val lastSpray = entries.filter { it.kind == "care" && it.typeRaw == "打药" }.maxOfOrNull { it.date }
            val days = lastSpray?.let { GardenStatistics.daysSince(it, GardenStatistics.day(at))!! }
            if (days != null && days >= 7) result += "今明两天少雨，距上次打药已至少 7 天，可结合实际情况安排。"
        }
        // A missing first day counts as 0.0. Sensitive plants are 在养 ones scoring 耐热 or 耐晒 at 2 or
        // less, and at most three are named.
        if ((weather.days.firstOrNull()?.high ?: 0.0) >= 33) {
            val sensitive = plants.filter {
                it.statusRaw == "在养" && PlantTraits.scores(it.traitsRaw).let { scores ->
                    scores.any { (key, value) -> key in setOf("耐热", "耐晒") && value <= 2 }
                }
            }
            result += if (sensitive.isEmpty()) "今天高温，关注盆土水分与遮阴。" else "今天高温，留意 ${sensitive.take(3).joinToString("、") { it.varietyName }} 的遮阴和水分。"
        }
        return result
    }
}
