/*
 * Base for the data tests: before each test it takes the running SprigApplication's repository,
 * whose dao the helpers read, and it offers blocking wrappers for suspend calls plus a check that
 * a call is refused.
 */
package ai.piper.gardenlog.data

import android.content.Context
import ai.piper.gardenlog.SprigApplication
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before

abstract class GardenTest {
    lateinit var context: Context
    lateinit var repo: GardenRepository
    val dao get() = repo.dao

    @Before fun openDatabase() {
        context = ApplicationProvider.getApplicationContext()
        repo = (context as SprigApplication).repository
    }

    fun <T> io(block: suspend () -> T): T = runBlocking { block() }

    /**
     * Passes only when the block throws IllegalArgumentException with exactly this message;
     * another exception type, or none, fails the test.
     */
    fun refuses(message: String, block: suspend () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { io(block) }.message)

    fun plant(id: String) = io { dao.plant(id)!! }

    fun pref(key: String) = io { dao.preferences().firstOrNull { it.key == key }?.value }
}

fun obj(json: String): JsonObject = JsonParser.parseString(json).asJsonObject
