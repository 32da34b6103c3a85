/*
 * Holds one forecast hour: millisecond time, temperature, rain probability fraction, amount.
 */
package ai.piper.gardenlog.data

data class WeatherHour(val time: Long, val temperature: Double, val probability: Double, val rain: Double)
