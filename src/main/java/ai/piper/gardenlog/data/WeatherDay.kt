/*
 * Holds one forecast day: millisecond time, temperatures, rain probability fraction, code.
 */
package ai.piper.gardenlog.data

data class WeatherDay(val time: Long, val high: Double, val low: Double, val probability: Double, val code: Int)
