/*
 * Parses a JSON place with gson, then fetches that place's forecast from WeatherClient and returns
 * the weather.
 */
package ai.piper.gardenlog

import ai.piper.gardenlog.data.GardenWeather
import ai.piper.gardenlog.data.WeatherClient
import ai.piper.gardenlog.data.WeatherPlace
import ai.piper.gardenlog.data.gson

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.refreshWeatherSnapshot(raw: String): GardenWeather =
    WeatherClient.forecast(gson.fromJson(raw, WeatherPlace::class.java))
