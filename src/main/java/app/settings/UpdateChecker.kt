/*
 * Fetches the version descriptor from the server base URL, parses it into the shared UpdateInfo
 * and decides whether an update is available. Because parse gets a null default version, the
 * version is read from the first line and only files whose local hash differs are listed.
 */
package app.settings

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLConnection

class UpdateChecker(private val prefs: AppSettings) {
    private val log: Logger = LoggerFactory.getLogger(UpdateChecker::class.java)

    fun isUpdateAvailable(): Boolean {
        val updInfo = prefs.updateInfo
        var res = false
        try {
            val url = URL("${prefs.getServerBaseUrl()}taxiandroid.ver")
            val connection: URLConnection = url.openConnection()
            log.info("UpdateChecker${prefs.getServerBaseUrl()}taxiandroid.ver")
            log.info("0 ")
            connection.connect()
            val inputStream = BufferedInputStream(connection.getInputStream())
            var strFromFile = ""
            try {
                val byteContent = ByteArrayOutputStream()
                // Collects the raw bytes first and decodes them as UTF-8 once, so multibyte
                // characters are never split.
                var c: Int = inputStream.read()
                while (c != -1) {
                    byteContent.write(c)
                    c = inputStream.read()
                }
                strFromFile = byteContent.toString("utf-8")
            } finally {
                inputStream.close()
            }

            log.info("strFromFile=$strFromFile")
            updInfo.parse(strFromFile, null)
            log.info("updInfo.ListFileWithHash()=" + updInfo.files)

            val hasFiles = updInfo.files.size > 0
            val server = updInfo.getNameVersion()
            // "1.2.3" gives three parts and passes; "1.2" gives two and returns false.
            var items = server.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            // Версия должна состоять из 3 или 4 частей
            if (items.size != 4 && items.size != 3) {
                return false
            }
            val client = "${prefs.getAppVersion()}.0"
            // The trailing dots make the prefix check compare whole parts: "1.2.30.0." doesn't
            // start with "1.2.3.", so an update is reported. Any changed file also gives true.
            res = !"$client.".startsWith("$server.") || hasFiles
        } catch (e: Exception) {
            // Network or parse errors leave res false.
            log.error("error", e)
            log.info("exception: ${e.message}")
        }
        log.info("res=$res")
        return res
    }
}
