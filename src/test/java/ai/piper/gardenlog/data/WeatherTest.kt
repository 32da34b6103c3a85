/*
 * Checks WeatherClient's search and forecast against the local weather service, and checks its
 * advice rules on hand-built forecasts around a fixed instant.
 */
package ai.piper.gardenlog.data

import ai.piper.gardenlog.WeatherStandIn
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.math.abs

@RunWith(AndroidJUnit4::class)
class WeatherTest {
    private val at = 1_700_000_000_000L
    private val hour = 3_600_000L

    @Test fun searchAndForecastReadTheService() {
        WeatherStandIn.url
        val place = WeatherClient.search("杭州").first()
        assertEquals(WeatherPlace("杭州 · 浙江省 · 中国", 30.27, 120.16), place)
        val weather = WeatherClient.forecast(place)
        val now = System.currentTimeMillis()
        assertTrue(abs(weather.fetchedAt - now) < 60_000)
        // Expects 72 hours and 3 days, the first hour within the two hours before now, and every
        // probability as a fraction from 0 to 1.
        assertEquals(listOf(72, 3), listOf(weather.hours.size, weather.days.size))
        assertTrue(weather.hours.first().time in now - 2 * hour..now)
        assertTrue(weather.hours.all { it.probability in 0.0..1.0 } && weather.days.all { it.probability in 0.0..1.0 })
    }

    /**
     * Builds a forecast with a dry hour two hours ahead and, when rainAt is given, an hour that
     * far ahead with probability 0.8 and the given rain; today's high defaults to 25.
     */
    private fun weather(rainAt: Long?, rain: Double = 0.0, high: Double = 25.0) = GardenWeather(at, 20.0, 0,
        listOf(WeatherHour(at + 2 * hour, 20.0, 0.1, 0.0)) + listOfNotNull(rainAt?.let { WeatherHour(at + it * hour, 18.0, 0.8, rain) }),
        listOf(WeatherDay(at, high, 15.0, 0.2, 0), WeatherDay(at + 24 * hour, 26.0, 15.0, 0.2, 0)), "UTC")

    @Test fun rainAdviceHoldsSprayingAndShelterBlooms() {
        val rose = Plant(varietyName = "朱丽叶")
        val bloom = listOf(Entry(plantId = rose.id, date = at - 24 * hour, tagsRaw = """["盛放"]"""))
        assertEquals(listOf("未来 24 小时有中雨以上，盛放中的 朱丽叶 可移到避雨处。", "未来 12 小时有雨，暂缓打药，避免冲刷。"),
            WeatherClient.advice(weather(rainAt = 6, rain = 3.0), listOf(rose), bloom, at))
        // Rain of 1.0 at hour 13 expects no advice at all, where 3.0 at hour 6 gave both the
        // shelter and the spraying message.
        assertEquals(emptyList<String>(), WeatherClient.advice(weather(rainAt = 13, rain = 1.0), listOf(rose), bloom, at))
    }

    @Test fun dryDaysSuggestSprayingAndHeatNamesSensitivePlants() {
        val tender = Plant(varietyName = "蓝色阴雨", traitsRaw = """{"耐热":2}""")
        val spray = listOf(Entry(kind = "care", typeRaw = "打药", date = at - 8 * 24 * hour))
        // A last spray eight days back with no rain hour expects the spraying hint, and a high of
        // 34 names the plant whose 耐热 trait is 2.
        assertEquals(listOf("今明两天少雨，距上次打药已至少 7 天，可结合实际情况安排。", "今天高温，留意 蓝色阴雨 的遮阴和水分。"),
            WeatherClient.advice(weather(rainAt = null, high = 34.0), listOf(tender), spray, at))
        // With no plants, a high of 33 still gives the general heat message.
        assertEquals(listOf("今天高温，关注盆土水分与遮阴。"), WeatherClient.advice(weather(rainAt = null, high = 33.0), emptyList(), emptyList(), at))
    }
}
