/*
 * Holds the parsed update descriptor: the version name, the files that differ from local copies
 * and their summed size. Each parse call rebuilds files and totalSize. It hashes every local file
 * under pathToData and keeps only entries whose MD5 differs from the listed one. state isn't
 * changed here; FileDownloader proceeds only while it equals 2. HashUtil supplies the hex MD5 used
 * here and by the downloader.
 */
package app.settings

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Formatter
import java.util.Locale
import java.util.Vector

/**
 * Обновляемые файлы.
 * Первая строка — версия, далее строки вида «имя хеш размер».
 */
class UpdateInfo(private val pathToData: String) {
    /**
     * One descriptor line; downloaded is filled in by FileDownloader.
     */
    inner class FileWithHash {
        var name: String? = null
        var hash: String? = null
        var size = 0
        var downloaded = false
    }

    private var nameVersion: String? = null
    val files = Vector<FileWithHash>()
    var state = -1
    var totalSize = 0
        private set

    init {
        setNameVersion("")
        totalSize = 0
    }

    /**
     * Парсит текст файла параметров апдейта
     * Ignore exceptions
     */
    fun parse(strFromFile: String, defaultNameVersion: String?) {
        try {
            strFromFile.replace("\r", "")
            files.clear()
            // Each field below strips "\r" and spaces itself, so CRLF text still parses.
            val lines = strFromFile.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (defaultNameVersion != null) {
                setNameVersion(defaultNameVersion)
            } else {
                // Empty text leaves no lines, so lines[0] throws; the catch swallows it, and files
                // stays cleared.
                setNameVersion(lines[0])
            }

            totalSize = 0
            for (i in 1 until lines.size) {
                val parts = lines[i].split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // A line without exactly three space-separated fields is skipped, e.g. "a  b c"
                // splits into four.
                if (parts.size == 3) {
                    // Если указана версия по умолчанию, то пропускаем .apk
                    if (defaultNameVersion != null && parts[0].uppercase(Locale.getDefault()).endsWith(".APK")) {
                        // With a default version, entries ending in ".apk" in any case are
                        // skipped.
                        continue
                    }

                    val fileInfo = FileWithHash()
                    fileInfo.name = parts[0].replace("\r", "").replace(" ", "")
                    fileInfo.hash = parts[1].replace("\r", "").replace(" ", "")
                    fileInfo.downloaded = false

                    try {
                        fileInfo.size = parts[2].replace("\r", "").replace(" ", "").toInt()
                    } catch (e: Exception) {
                        // A size that isn't numeric becomes 0 and adds nothing to totalSize.
                        fileInfo.size = 0
                    }

                    var filehash = ""
                    try {
                        // A file that can't be hashed leaves filehash empty, so it counts as
                        // changed unless the listed hash is empty.
                        filehash = HashUtil.md5File(pathToData + fileInfo.name!!)
                    } catch (e: Exception) {
                    }

                    // The comparison ignores case: a listed "AB12" matches a local "ab12", and
                    // that entry is left out.
                    if (filehash.uppercase(Locale.getDefault()) != fileInfo.hash!!.uppercase(Locale.getDefault())) {
                        totalSize += fileInfo.size
                        files.add(fileInfo)
                    }
                }
            }
        } catch (ignore: Exception) {
        }
    }

    fun getNameVersion(): String {
        // Trimming characters up to ' ' removes spaces and control characters at both ends.
        return nameVersion!!
            .trim { it <= ' ' }
            .replace("\r", "")
            .replace("\n", "")
    }

    fun setNameVersion(newNameVersion: String) {
        nameVersion = newNameVersion
            .trim { it <= ' ' }
            .replace("\r", "")
            .replace("\n", "")
            .replace(" ", "")
    }

    /**
     * Wrapper that computes the MD5 hash
     */
    object HashUtil {
        /**
         * Converts a byte array to a hex string
         */
        private fun toHex(bytes: ByteArray): String {
            val formatter = Formatter()
            for (b in bytes) {
                // A negative byte formats as its unsigned value, e.g. -1 becomes "ff", so each
                // byte gives two lowercase hex digits; callers compare ignoring case.
                formatter.format("%02x", b)
            }
            return formatter.toString()
        }

        /**
         * Returns the MD5 hash of the content of a file as a hex string
         *
         * @throws IOException if unable to read
         */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun md5File(fileName: String): String {
            val md5 = MessageDigest.getInstance("MD5")

            val file = File(fileName)

            // A missing file has length 0, so its hash is the MD5 of empty input.
            val bytes = ByteArray(file.length().toInt())

            try {
                val fis = FileInputStream(file)
                fis.read(bytes)
                fis.close()
            } catch (ignore: FileNotFoundException) {
            }

            md5.update(bytes)
            val digest = md5.digest()
            return toHex(digest)
        }
    }
}
