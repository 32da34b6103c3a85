/*
 * Holds a named place with its latitude and longitude.
 */
package ai.piper.gardenlog.data

data class WeatherPlace(val name: String, val latitude: Double, val longitude: Double)
