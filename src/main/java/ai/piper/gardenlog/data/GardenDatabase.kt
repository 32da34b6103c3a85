/*
 * Room database exposing one DAO over four entity tables, plus shared helpers: a single Gson
 * instance, random UUID ids, wall-clock millisecond times, JSON string-array parsing, and ISO-8601
 * text conversion.
 */
package ai.piper.gardenlog.data

import androidx.room.Database
import androidx.room.RoomDatabase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

@Database(entities = [Plant::class, Entry::class, Preference::class, Category::class], version = 1, exportSchema = false)
abstract class GardenDatabase : RoomDatabase() {
    abstract fun dao(): GardenDao
}

val gson = Gson()

fun newId(): String = UUID.randomUUID().toString()

fun now(): Long = System.currentTimeMillis()

// Parses a JSON string array; a null result becomes an empty list.
fun strings(raw: String): List<String> =
    gson.fromJson<List<String>>(raw, object : TypeToken<List<String>>() {}.type) ?: emptyList()

/**
 * JvmName keeps this extension from compiling to the same JVM signature as strings(String).
 */
@JvmName("stringsOf")
fun String.strings(): List<String> = strings(this)

/**
 * Drops milliseconds, so 1500 ms passed through iso then timestamp comes back as 1000.
 */
fun iso(time: Long): String = Instant.ofEpochMilli(time).truncatedTo(ChronoUnit.SECONDS).toString()

/**
 * Instant.parse throws DateTimeParseException on text not in ISO instant form.
 */
fun timestamp(value: String): Long = Instant.parse(value).toEpochMilli()
