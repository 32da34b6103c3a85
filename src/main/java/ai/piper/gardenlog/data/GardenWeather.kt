/*
 * Holds one weather snapshot; stamp pairs the first value of WeatherClient.condition(code) with
 * the rounded temperature.
 */
package ai.piper.gardenlog.data

import kotlin.math.round

data class GardenWeather(
    val fetchedAt: Long,
    val temperature: Double,
    val code: Int,
    val hours: List<WeatherHour>,
    val days: List<WeatherDay>,
    val timezone: String,
) {
    val stamp: String get() = "${WeatherClient.condition(code).first} ${round(temperature).toInt()}°"
}
