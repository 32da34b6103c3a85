/*
 * Checks backups at two levels: BackupCodec encoding and decoding in memory, and BackupService
 * exporting a ZIP file and importing it back together with its media files. The fixtures are a
 * plant with every field filled and one entry of each kind. Entry ids are blanked on both sides
 * before comparison, so every other field must survive unchanged.
 */
package ai.piper.gardenlog.data

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(AndroidJUnit4::class)
class BackupTest : GardenTest() {
    /**
     * Fixed time shared by every fixture date; arrivedAt is 1 000 ms later, so the two dates
     * differ.
     */
    private val t = 1_700_000_000_000L
    /**
     * Every Plant field gets a non-default value, so any field the codec drops breaks the
     * equality.
     */
    private val rose = Plant(category = "月季", varietyName = "朱丽叶", coverPhoto = "a.jpg", location = "南阳台", container = "3加仑",
        quantity = 2, plantedAt = t, arrivedAt = t + 1_000, purchasePrice = 59.5, purchaseChannel = "花市", purchaseCondition = "裸根",
        health = "健康", statusRaw = "休眠", awaitingFirstBloom = true, cullCandidate = true, traitsRaw = """{"耐热":4}""",
        profileTagsRaw = """{"花色":"粉"}""", notes = "香", parentUUID = newId(), parentNameSnapshot = "母株",
        propagationRaw = """[{"id":"r1","photos":["r.jpg"]}]""", createdAt = t)
    private val entries = listOf(
        Entry(plantId = rose.id, date = t, note = "开了", photosRaw = """["a.jpg","b.jpg"]""", tagsRaw = """["盛放"]""", videoFileName = "v.mp4"),
        Entry(kind = "rating", plantId = rose.id, date = t, stars = 4, note = "好"),
        Entry(kind = "care", date = t, typeRaw = "打药", scopeRaw = "大类", category = "月季"),
        Entry(kind = "care", plantId = rose.id, date = t, typeRaw = "浇水", note = "透"),
    )
    private val categories = listOf(Category("月季", "b.jpg", 0))

    private fun List<Entry>.withoutIds() = map { it.copy(id = "") }

    @Test fun codecRoundTripsTheGarden() {
        val prefs = mapOf("gardenName" to "小院", "gardenType" to "阳台", "wishlist" to """[{"id":"w1","varietyName":"夏洛特"}]""",
            "traitGroup.custom.月季" to """{"勤花":"p"}""")
        // Besides gardenName and gardenType, the prefs carry a wishlist and a custom trait group
        // for 月季.
        val decoded = BackupCodec.decode(BackupCodec.encode(listOf(rose), entries, categories, prefs))
        // The decoded result holds name, type and wishlist as separate fields, and the trait group
        // under PlantTraits.registryKey("月季").
        val expected = DecodedBackup(listOf(rose), entries.withoutIds(), categories, "小院", "阳台", prefs.getValue("wishlist"),
            mapOf(PlantTraits.registryKey("月季") to """{"勤花":"p"}"""))
        assertEquals(expected, decoded.copy(entries = decoded.entries.withoutIds()))
        // A media name containing ../ is refused on decode.
        refuses("备份包含不安全的媒体路径") {
            BackupCodec.decode(BackupCodec.encode(listOf(rose.copy(coverPhoto = "../a.jpg")), emptyList(), emptyList(), emptyMap()))
        }
    }

    @Test fun exportThenImportRestoresDataAndMedia() {
        val media = MediaStore(context)
        val service = BackupService(context, repo, media)
        val files = listOf("a.jpg", "b.jpg", "r.jpg", "v.mp4").associateWith { it.toByteArray() }
        files.forEach { (name, bytes) -> media.file(name).writeBytes(bytes) }
        io { dao.save(rose); entries.forEach { dao.save(it) }; dao.save(categories.single()) }
        val file = File(context.cacheDir, "garden.zip")
        val uri = Uri.fromFile(file)
        // Four distinct media files are counted, even though a.jpg and b.jpg are also referenced
        // by the cover and the category.
        assertEquals("已备份 1 盆植物、4 个媒体文件", io { service.export(uri) })
        // Rows and media files are all removed, so the import has to rebuild everything.
        io { dao.entries().forEach { dao.delete(it) }; dao.delete(rose); dao.deleteCategory("月季") }
        media.directory.listFiles()!!.forEach { it.delete() }
        // One plant imported, none skipped as already present, and no media missing.
        assertEquals("导入 1 盆，跳过 0 盆已有植物；缺失媒体 0 个", io { service.importZip(uri) })
        assertEquals(listOf(rose), io { dao.plants() })
        assertEquals(entries.withoutIds().toSet(), io { dao.entries() }.withoutIds().toSet())
        assertEquals(categories, io { dao.categories() })
        files.forEach { (name, bytes) -> assertArrayEquals(bytes, media.file(name).readBytes()) }
    }

    @Test fun importRefusesUnsafeZipNames() {
        val service = BackupService(context, repo, MediaStore(context))
        fun zip(vararg names: String): Uri {
            val file = File(context.cacheDir, "bad.zip")
            ZipOutputStream(file.outputStream()).use { zip ->
                names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write("{}".toByteArray()); zip.closeEntry() }
            }
            return Uri.fromFile(file)
        }
        // A path that climbs out of Media/ is refused even when a valid-looking garden.json comes
        // first.
        refuses("备份文件路径无效") { service.importZip(zip("garden.json", "Media/../evil")) }
        // A folder nested inside Media/ is refused as well.
        refuses("备份文件路径无效") { service.importZip(zip("Media/a/b.jpg")) }
        // A top-level folder other than Media/ is refused.
        refuses("备份含未知目录") { service.importZip(zip("evil/")) }
    }
}
