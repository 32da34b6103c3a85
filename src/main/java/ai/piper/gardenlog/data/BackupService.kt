/*
 * Writes garden backups and restores them. Export encodes the database inside one transaction,
 * requires every referenced media file to exist, and streams a ZIP holding garden.json plus Media/
 * entries; the destination document is deleted if anything fails. Both importers copy into a fresh
 * cache staging directory through withStage, enforcing per-file and total size caps, then pass to
 * importStage. Only importStage writes to the media directory and the database: it first rejects
 * conflicting files, then moves new media in, then merges records in one Room transaction. The
 * staging directory is removed whether import succeeds or fails.
 */
package ai.piper.gardenlog.data

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import androidx.room.withTransaction
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class BackupService(
    private val context: Context,
    private val repository: GardenRepository,
    private val media: MediaStore
) {
    private val dao = repository.dao
    /**
     * Cap on the size of garden.json, passed to copyLimited (16 MiB).
     */
    private val maxJson = 16L * 1024 * 1024
    /**
     * Cap on the running total across all staged files of one import (2 GiB).
     */
    private val maxArchive = 2L * 1024 * 1024 * 1024

    suspend fun export(uri: Uri): String {
        // All four reads run in one transaction, so plants, entries, categories and preferences
        // come from a consistent snapshot.
        val json = repository.db.withTransaction {
            BackupCodec.encode(
                dao.plants(),
                dao.entries(),
                dao.categories(),
                dao.preferences().associate { it.key to it.value }
            )
        }
        // Decoding the freshly encoded JSON gives the same model that import reads, so mediaNames
        // lists exactly the files this backup references.
        val backup = BackupCodec.decode(json)
        val names = BackupCodec.mediaNames(backup)
        val missing = names.count { !media.file(it).isFile }
        // Checked before the output is opened, so a missing file never leaves an empty or partial
        // document behind.
        require(missing == 0) { "有 $missing 个媒体文件缺失，无法生成完整备份" }
        try {
            // Mode "wt" truncates any existing content; a null stream raises an error that the
            // catch below also handles.
            context.contentResolver.openOutputStream(uri, "wt")?.buffered()?.use { output ->
                ZipOutputStream(output).use { zip ->
                    zip.putNextEntry(ZipEntry("garden.json"))
                    zip.write(json.toByteArray(Charsets.UTF_8))
                    zip.closeEntry()
                    // Sorting gives a stable entry order for identical data.
                    names.sorted().forEach { name ->
                        zip.putNextEntry(ZipEntry("Media/$name"))
                        media.file(name).inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
            } ?: error("无法写入备份位置")
        } catch (exception: Exception) {
            // Drop the incomplete backup document before reporting the failure
            runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }
            throw exception
        }
        return "已备份 ${backup.plants.size} 盆植物、${names.size} 个媒体文件"
    }

    /**
     * Each entry is checked before any bytes are written: only garden.json and Media/<name> where
     * safeName accepts the name, and the only directory allowed is Media/.
     */
    suspend fun importZip(uri: Uri): String = withStage { stage ->
        var total = 0L
        var files = 0
        val names = mutableSetOf<String>()
        context.contentResolver.openInputStream(uri)?.buffered()?.use { input ->
            ZipInputStream(input).use { zip ->
                while (true) {
                    // ZipException from reading the next entry is rethrown as
                    // IllegalArgumentException, so callers see one error type for a bad archive.
                    val entry = try {
                        zip.nextEntry
                    } catch (exception: ZipException) {
                        throw IllegalArgumentException("备份 ZIP 已损坏或包含不安全的文件路径，请重新导出备份", exception)
                    } ?: break
                    files++
                    require(files <= 50_000) { "备份文件数量过多" }
                    val name = entry.name
                    when {
                        entry.isDirectory -> {
                            require(name == "Media/") { "备份含未知目录" }
                            continue
                        }
                        // A repeated path fails here instead of letting a later copy overwrite the
                        // earlier one in the stage.
                        name == "garden.json" ||
                            (name.startsWith("Media/") &&
                                MediaStore.safeName(name.removePrefix("Media/"))) ->
                            require(names.add(name)) { "备份中存在重名文件" }
                        else -> throw IllegalArgumentException("备份文件路径无效")
                    }
                    val target = File(stage, name)
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { output ->
                        total += MediaStore.copyLimited(
                            zip,
                            output,
                            if (name == "garden.json") maxJson else MediaStore.MAX_MEDIA
                        )
                    }
                    // The total is checked only after an entry is fully written, so a single entry
                    // can push past the cap before the import fails.
                    require(total <= maxArchive) { "备份超过 2 GB，请分开迁移" }
                }
            }
        } ?: throw IllegalStateException("无法读取备份")
        importStage(stage)
    }

    /**
     * Only names referenced by garden.json are copied, so extra files in Media are ignored. A
     * referenced name absent from the folder is skipped here and counted as missing in
     * importStage.
     */
    suspend fun importFolder(uri: Uri): String = withStage { stage ->
        val folder = DocumentFile.fromTreeUri(context, uri) ?: throw IllegalStateException("无法读取目录")
        val json = folder.findFile("garden.json") ?: throw IllegalStateException("请选择包含 garden.json 和 Media 的备份目录")
        copyDocument(json, File(stage, "garden.json"), maxJson)
        // Reads the staged copy, so the maxJson limit has already been applied before decoding.
        val backup = BackupCodec.decode(File(stage, "garden.json").readText())
        val names = BackupCodec.mediaNames(backup)
        val mediaFolder = folder.findFile("Media")
        // Keyed by display name; if there is no Media folder, the manifest is null and every media
        // file is skipped.
        val manifest = mediaFolder?.listFiles()?.associateBy { it.name }
        var total = 0L
        names.forEach { name ->
            val source = manifest?.get(name) ?: return@forEach
            val target = File(stage, "Media/" + name)
            target.parentFile?.mkdirs()
            copyDocument(source, target, MediaStore.MAX_MEDIA)
            total += target.length()
            require(total <= maxArchive) { "备份超过 2 GB" }
        }
        importStage(stage)
    }

    /**
     * Throws when the resolver returns no stream, so an unreadable document aborts the import.
     */
    private fun copyDocument(source: DocumentFile, target: File, limit: Long) {
        context.contentResolver.openInputStream(source.uri)?.use { input ->
            FileOutputStream(target).use { output -> MediaStore.copyLimited(input, output, limit) }
        } ?: throw IllegalStateException("无法读取备份文件")
    }

    private suspend fun importStage(stage: File): String {
        val json = File(stage, "garden.json")
        require(json.isFile) { "备份中没有 garden.json" }
        val backup = BackupCodec.decode(json.readText())
        val names = BackupCodec.mediaNames(backup)
        // Every conflict is checked before any file is copied, so a clash stops the import with
        // the media directory unchanged. A same-named file with an equal digest counts as the same
        // file.
        names.forEach { name ->
            val incoming = File(stage, "Media/" + name)
            val existing = media.file(name)
            if (incoming.isFile && existing.exists() && MediaStore.digest(incoming) != MediaStore.digest(existing)) {
                throw IllegalArgumentException("照片文件名冲突，导入已停止：$name")
            }
        }
        var missing = 0
        names.forEach { name ->
            val incoming = File(stage, "Media/" + name)
            val target = media.file(name)
            when {
                // Existing files are kept; when an incoming copy is present, the check above has
                // already shown the contents match.
                target.exists() -> Unit
                incoming.isFile -> {
                    // Copy to a temporary name first so a half-written file never appears under the real name
                    val partial = File(media.directory, ".import-${newId()}")
                    try {
                        incoming.copyTo(partial)
                        if (!partial.renameTo(target)) error("无法保存媒体文件，导入未完成")
                    } finally {
                        // After a successful rename, nothing remains under the partial name, so
                        // this delete only cleans up after a failure.
                        partial.delete()
                    }
                }
                else -> missing++
            }
        }
        val imported = repository.db.withTransaction {
            val existingPlants = dao.plants().map { it.id }.toSet()
            // Plants whose id already exists are skipped, not updated.
            val plants = backup.plants.filter { it.id !in existingPlants }
            plants.forEach { dao.save(it) }
            val importedPlants = plants.map { it.id }.toSet()
            // Care entries are deduplicated by careSignature against both existing entries and
            // earlier ones in the backup. Other entries are saved only for plants added in this
            // import.
            val existingCare = dao.entries().filter { it.kind == "care" }.map { BackupCodec.careSignature(it) }.toMutableSet()
            backup.entries.forEach { entry ->
                if (entry.kind == "care") {
                    if (existingCare.add(BackupCodec.careSignature(entry))) dao.save(entry)
                } else if (entry.plantId in importedPlants) {
                    dao.save(entry)
                }
            }
            backup.categories.forEach { dao.insert(it) }
            val currentPreferences = dao.preferences().associate { it.key to it.value }
            backup.traitGroups.forEach { (key, incoming) ->
                val current = currentPreferences[key]?.let { PlantTraits.textMap(it) } ?: emptyMap()
                // With map +, the right side wins, so current values override incoming ones for
                // the same trait key.
                val merged = PlantTraits.textMap(incoming) + current
                dao.save(Preference(key, gson.toJson(merged)))
            }
            // Garden name and type are filled only when the current value is missing or blank.
            if (currentPreferences["gardenName"].isNullOrBlank()) dao.save(Preference("gardenName", backup.gardenName))
            if (currentPreferences["gardenType"].isNullOrBlank()) dao.save(Preference("gardenType", backup.gardenType))
            val currentWishlist = JsonParser.parseString(currentPreferences["wishlist"] ?: "[]").asJsonArray
            // Wishlist items are keyed by their "id" field or, if it is absent, by their full JSON
            // text. Incoming items with a seen key are dropped.
            val seen = currentWishlist.map { element ->
                element.asJsonObject.get("id")?.asString ?: element.toString()
            }.toMutableSet()
            JsonParser.parseString(backup.wishlist).asJsonArray.forEach { element ->
                val id = element.asJsonObject.get("id")?.asString ?: element.toString()
                if (seen.add(id)) currentWishlist.add(element)
            }
            dao.save(Preference("wishlist", currentWishlist.toString()))
            plants.size
        }
        // Example: a backup with 10 plants, 3 already present, gives "导入 7 盆，跳过 3 盆".
        return "导入 $imported 盆，跳过 ${backup.plants.size - imported} 盆已有植物；缺失媒体 $missing 个"
    }

    /**
     * newId gives each call its own cache directory, and the finally deletes it even when the
     * block throws.
     */
    private suspend fun <T> withStage(block: suspend (File) -> T): T {
        val stage = File(context.cacheDir, "import-${newId()}").apply { mkdirs() }
        return try {
            block(stage)
        } finally {
            stage.deleteRecursively()
        }
    }
}
