/*
 * Downloads every file listed in the settings' update info from the server base URL into the local
 * files path, checks each against its listed MD5 hash, and reports cumulative kilobyte progress to
 * the owning task. isUpdateRequired runs downloadAll, which walks the files in order. It passes
 * the running byte offset into downloadFile, so progress keeps climbing across files, and stores
 * each boolean result in that file's downloaded flag. After the loop, the app version is compared
 * with the server version name to set needsUpdate. The cancelled flag and the task's cancellation
 * are checked before and during each transfer so work stops early.
 */
package app.settings

import android.os.Build
import app.task.BaseTask
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale

class FileDownloader(
    private val prefs: AppSettings,
    private val task: BaseTask
) {
    private val log: Logger = LoggerFactory.getLogger(FileDownloader::class.java)
    private var downloadedBytes: Long = 0
    private var needsUpdate: Boolean = false
    private var cancelled: Boolean = false

    /**
     * Returns true only when the file was written and its MD5 matches the listed hash, ignoring
     * case; a rejected name, a cancellation or any exception gives false. bytesDownloaded is the
     * summed size of earlier files.
     */
    private fun downloadFile(fileInfo: UpdateInfo.FileWithHash, totalBytes: Long, bytesDownloaded: Long): Boolean {
        try {
            // A name with a ".." segment is refused before any request, so the File built below
            // stays under the files path.
            if (!staysInsideBase(fileInfo.name!!)) {
                log.error("Недопустимое имя файла: ${fileInfo.name}", Exception(fileInfo.name))
                return false
            }
            // toASCIIString percent-encodes non-ASCII characters in the joined URL; characters
            // that URI.create rejects throw, and the outer catch turns that into false.
            val encodedName = URI.create(prefs.getServerBaseUrl() + fileInfo.name!!).toASCIIString()
            val connection = URL(encodedName).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connect()

            if (cancelled) throw Exception("Обновление было прервано")

            val file = File(prefs.getFilesPath(), fileInfo.name!!)
            val inputStream = connection.inputStream

            try {
                file.parentFile.mkdirs() // Create parent directories if they don't exist

                if (cancelled || task.isCancelled) {
                    return false
                }

                val outputStream = FileOutputStream(file)
                var bytesRead: Int
                // Progress starts at the offset: after a 3000-byte first file, the second file's
                // counter begins at 3000.
                downloadedBytes = bytesDownloaded

                try {
                    val data = ByteArray(1024)
                    bytesRead = inputStream.read(data)
                    while (bytesRead != -1 && !cancelled && !task.isCancelled) {
                        outputStream.write(data, 0, bytesRead)
                        downloadedBytes += bytesRead.toLong()

                        if (!cancelled && !task.isCancelled) {
                            // Reported in whole KiB, e.g. 3000 + 1024 = 4024 bytes reports 3.
                            task.reportProgress(downloadedBytes / 1024)
                        }

                        bytesRead = inputStream.read(data)
                    }
                } finally {
                    outputStream.close()
                    // Below API level N the finished file is also made readable by all users.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        file.setReadable(true, false)
                    }
                }
            } finally {
                inputStream.close()
            }

            // The hash is taken from the file as written to disk; if hashing throws, the file
            // counts as mismatched.
            return try {
                val fileHash = UpdateInfo.HashUtil.md5File(file.path)
                fileHash.uppercase(Locale.getDefault()) == fileInfo.hash!!.uppercase(Locale.getDefault())
            } catch (e: Exception) {
                false
            }
        } catch (e: Exception) {
            log.error("", e)
            return false
        }
    }

    private fun staysInsideBase(name: String): Boolean {
        // Splits on both separators, so "a/../b" and "a\..\b" are refused while "..x" passes.
        return name.split('/', '\\').none { it == ".." }
    }

    fun downloadAll() {
        try {
            if (cancelled) throw Exception("Обновление было прервано")

            val fileCount = prefs.updateInfo.files.size

            var progress: Long = 0

            for (iFile in 0 until fileCount) {
                val fileInfo = prefs.updateInfo.files.elementAt(iFile)
                // Each file requires state 2; any other value throws, the catch below ends the
                // loop, and later files keep their earlier downloaded flags.
                if (cancelled || prefs.updateInfo.state != 2) throw Exception("Обновление было прервано")

                fileInfo.downloaded = downloadFile(fileInfo, prefs.updateInfo.totalSize.toLong(), progress)
                // Advances by the listed size, not by the bytes actually written, even when the
                // file failed.
                progress += fileInfo.size.toLong()
            }

            needsUpdate = false
            if (!("${prefs.getAppVersion()}.0").startsWith(prefs.updateInfo.getNameVersion())) {
                if (!cancelled) {
                    if (prefs.updateInfo.state != 2) {
                        return
                    }

                    needsUpdate = true
                    return
                }
            }
        } catch (e: Exception) {
            // Aborts and errors are printed and swallowed; if that happens before the reset above,
            // needsUpdate keeps its earlier value.
            e.printStackTrace()
        }
    }

    /**
     * Blocks while every file downloads, then is true only if nothing was cancelled and a version
     * mismatch was found.
     */
    fun isUpdateRequired(): Boolean {
        return if (cancelled) {
            false
        } else {
            downloadAll()
            !cancelled && needsUpdate
        }
    }
}
