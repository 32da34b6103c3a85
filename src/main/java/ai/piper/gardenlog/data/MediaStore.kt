/*
 * Copies picked photos and videos into a private Media folder under new names, reads capture times
 * from photo EXIF data and reserves camera URIs. Both imports build their path through file, which
 * rejects unsafe names, and stream through copyLimited with the MAX_MEDIA cap. They delete the
 * partial file on any failure. The companion helpers check names and hash files without needing an
 * instance.
 */
package ai.piper.gardenlog.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class MediaStore(private val context: Context) {
    val directory = File(context.filesDir, "Media").apply { mkdirs() }

    /**
     * The File is built first and the name is checked afterwards, so a name like ../x throws
     * IllegalArgumentException before any read or write.
     */
    fun file(name: String) = File(directory, name).also { require(safeName(name)) { "备份包含不安全的文件名" } }

    fun importPhoto(uri: Uri): String {
        val type = context.contentResolver.getType(uri).orEmpty()
        require(type.startsWith("image/")) { "请选择图片文件" }
        // Any other image type, such as image/gif, gets jpg, and heif is stored as heic.
        val extension = when (type) { "image/heic" -> "heic"; "image/heif" -> "heic"; "image/png" -> "png"; "image/webp" -> "webp"; else -> "jpg" }
        val name = "${newId()}.$extension"
        val output = file(name)
        try {
            // A null stream from the resolver becomes an error, and the catch below removes the
            // half-written file for that failure and every other one.
            context.contentResolver.openInputStream(uri)?.use { input -> output.outputStream().use { copyLimited(input, it, MAX_MEDIA) } } ?: error("无法读取照片，请重新选择")
            require(output.length() > 0L) { "照片为空" }
        } catch (error: Exception) {
            output.delete()
            throw error
        }
        return name
    }

    fun captureDate(name: String): Long? = runCatching {
        val exif = ExifInterface(file(name).absolutePath)
        // If DateTimeOriginal exists but does not parse, the exception makes the whole block
        // return null without trying DateTime.
        exif.getAttribute("DateTimeOriginal")?.let {
            LocalDateTime.parse(it, DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } ?: exif.getAttribute("DateTime")?.let {
            LocalDateTime.parse(it, DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
    }.getOrNull()

    fun importVideo(uri: Uri): String {
        val type = context.contentResolver.getType(uri).orEmpty()
        require(type.startsWith("video/")) { "请选择视频" }
        val extension = if (type == "video/quicktime") "mov" else "mp4"
        val name = "${newId()}.$extension"
        val output = file(name)
        try {
            context.contentResolver.openInputStream(uri)?.use { input -> output.outputStream().use { copyLimited(input, it, MAX_MEDIA) } } ?: error("无法读取视频")
            require(output.length() > 0L) { "视频为空" }
        } catch (error: Exception) { output.delete(); throw error }
        return name
    }

    fun cameraUri(): Uri {
        val folder = File(context.cacheDir, "camera").apply { mkdirs() }
        val output = File(folder, "${newId()}.jpg")
        // Only a name is reserved in the cache camera folder; the file itself is not created here
        // but left for the camera app to write.
        return FileProvider.getUriForFile(context, "${context.packageName}.files", output)
    }

    companion object {
        const val MAX_MEDIA = 64L * 1024 * 1024
        fun safeName(name: String): Boolean = name.isNotBlank() && name.length <= 180 && name != "." && name != ".." && name.none { it == '/' || it == '\\' || it.isISOControl() }

        // Copies the whole stream and fails as soon as more than limit bytes were read.
        fun copyLimited(input: InputStream, output: OutputStream, limit: Long): Long {
            var copied = 0L
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                copied += count
                // The check runs before writing, so the chunk that crosses the limit is never
                // written; a stream one byte over 64 MiB fails.
                require(copied <= limit) { "文件过大，已停止读取" }
                output.write(buffer, 0, count)
            }
            return copied
        }

        fun digest(file: File): String = MessageDigest.getInstance("SHA-256").let { digest ->
            file.inputStream().use { input -> val buffer = ByteArray(32 * 1024); while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) } }
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
