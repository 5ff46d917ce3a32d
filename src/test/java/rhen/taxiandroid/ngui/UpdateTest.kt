package rhen.taxiandroid.ngui

import android.app.ProgressDialog
import android.content.Intent
import app.settings.UpdateChecker
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import rhen.taxiandroid.ngui.StartSupport.app
import rhen.taxiandroid.ngui.StartSupport.prefs
import stubs.server.HttpStandIn
import java.io.File

/** S6: the update from the update server (the HTTP stand-in) at the start */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var http: HttpStandIn

    @Before fun start() {
        http = HttpStandIn(0, tmp.newFolder("data")).start()
        StartSupport.readyDevice()
        StartSupport.connection(http.port)
        StartSupport.savedCrew(101, "secret1")
        // FileProvider keeps the roots it found in a static map: those of an earlier test's folders
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as HashMap<*, *>).clear() }
    }

    @After fun stop() = http.stop()

    /**
     * Resolves a relative path, sounds/ included, against the app's files folder, where the
     * downloader writes and the checker compares.
     */
    private fun local(name: String) = File(prefs.getFilesPath(), name)

    @Test
    fun updateDownloadsAndOffersInstall() {
        // The byte pattern varies across the file, so a truncated or reordered download fails
        // assertArrayEquals.
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        val sound = ByteArray(5_000) { 7 }
        http.setUpdate("5.0.57", linkedMapOf("TaxiAndroid.apk" to apk, "sounds/ding.wav" to sound))

        StartSupport.welcome()
        // Waits for the installer intent because the download runs off the main thread; peek
        // leaves the intent queued for the checks below.
        StartSupport.await("install offer") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }

        // progress in KiB of all the files
        val pd = ShadowDialog.getLatestDialog() as ProgressDialog
        // Integer division: 305 000 bytes / 1024 = 297 KiB, and the bar must stand at its maximum
        // once both files are in.
        assertEquals((300_000 + 5_000) / 1024, pd.max)
        assertEquals((300_000 + 5_000) / 1024, pd.progress)
        // the files in the local data folder, as the server has them
        assertArrayEquals(apk, local("TaxiAndroid.apk").readBytes())
        assertArrayEquals(sound, local("sounds/ding.wav").readBytes())
        // containsAll ignores order and extra requests; the version file and each listed file must
        // all be fetched under the same prefix.
        assertTrue(http.requests.containsAll(listOf("GET /taxiandroid/taxiandroid.ver",
            "GET /taxiandroid/TaxiAndroid.apk", "GET /taxiandroid/sounds/ding.wav")))

        // the installer gets the APK of this package's build through the FileProvider
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        // The provider's authority is the package name, and the resolver below finds the file only
        // through a matching authority.
        assertEquals(app.packageName, install.data!!.authority)
        assertTrue(install.data!!.path!!.endsWith("/TaxiAndroid.apk"))
        // Without the read grant the installer could not open the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading back through the resolver shows that the URI maps to the very file that was
        // downloaded.
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
        assertEquals(3, prefs.updateInfo.state)
    }

    /** Version compare and the md5 list: what makes the check say "update" */
    @Test
    fun versionAndFileRules() {
        val check = { UpdateChecker(prefs).isUpdateAvailable() }
        val sound = "ding".toByteArray()

        http.setUpdate("5.0.56", mapOf())
        assertFalse(check())
        // These cases treat 5.0.56 as current: a trailing .0 counts as equal, and a higher fourth
        // or third part counts as newer.
        http.setUpdate("5.0.56.0", mapOf())
        assertFalse(check())
        http.setUpdate("5.0.56.1", mapOf())
        assertTrue(check())
        http.setUpdate("5.0.57", mapOf())
        assertTrue(check())

        // same version, a file that differs here: update, only that file listed and counted
        local("sounds").mkdirs()
        local("sounds/same.wav").writeBytes("same".toByteArray())
        // With the same version, only the md5 list can call for an update; same.wav matches its
        // local copy and is left out.
        http.setUpdate("5.0.56", linkedMapOf("sounds/ding.wav" to sound, "sounds/same.wav" to "same".toByteArray()))
        assertTrue(check())
        assertEquals(listOf("sounds/ding.wav"), prefs.updateInfo.files.map { it.name })
        // totalSize counts only the listed file, the 4 bytes of "ding".
        assertEquals(sound.size, prefs.updateInfo.totalSize)
        // once it is here (where the downloader saves it) nothing is left to do
        local("sounds/ding.wav").writeBytes(sound)
        assertFalse(check())
        assertTrue(prefs.updateInfo.files.isEmpty())

        // a version of other than 3 or 4 parts is no update, whatever the files
        local("sounds/ding.wav").delete()
        // A two-part version is rejected even though ding.wav is missing locally again.
        http.setUpdate("5.0", mapOf("sounds/ding.wav" to sound))
        assertFalse(check())
    }

    @Test
    fun cancelledCheckLetsLoginGoOn() {
        http.setUpdate("5.0.57", mapOf("TaxiAndroid.apk" to ByteArray(1000)))
        // the check is held back so that the driver cancels it before the answer is in
        val held = ArrayList<Runnable>()
        // Queued tasks never run by themselves, so the check stays in flight while the dialog is
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor { held.add(it) }
        try {
            val welcome = StartSupport.welcome().get()
            val pd = ShadowDialog.getLatestDialog() as ProgressDialog
            assertEquals("Проверка обновления", shadowOf(pd).message.toString())
            // Cancelling the progress dialog on its own must settle the state at 3.
            pd.cancel()
            ShadowLooper.idleMainLooper()
            assertEquals(3, prefs.updateInfo.state)
            // The held check finishes only now, and its late answer must neither start the
            // installer nor change the state.
            held.forEach { it.run() }
            ShadowLooper.idleMainLooper()
            assertNull(shadowOf(app).peekNextStartedActivity())
            assertEquals(3, prefs.updateInfo.state)

            welcome.onBtnLogin(null)
            assertEquals(frmLicenseInfo::class.java.name, shadowOf(welcome).nextStartedActivityForResult.intent.component!!.className)
        } finally {
            // In finally, so later tests get the normal executor even when an assertion fails.
            ShadowPausedAsyncTask.reset()
        }
    }

    /** A rotation while the check runs keeps that check: the new screen starts no second one */
    @Test
    fun rotationKeepsRunningCheck() {
        // Port 0 lets the system choose a free port, which is read back through localPort.
        val server = java.net.ServerSocket(0) // takes the check's request and answers nothing until closed
        StartSupport.connection(server.localPort)
        val started = ArrayList<Runnable>()
        // Each task is recorded and run on its own thread, so a second check started by the
        // recreated screen would show up in started.
        ShadowPausedAsyncTask.overrideExecutor { started.add(it); Thread(it).start() }
        try {
            val welcome = StartSupport.welcome()
            // State 1 holds while the check waits on the socket, so the rotation happens
            // mid-check.
            StartSupport.await("check running") { prefs.updateInfo.state == 1 }
            welcome.recreate()
            // Closing ends the pending request so that the kept check can finish on the new
            // screen.
            server.close()
            StartSupport.awaitState3()
            assertEquals(1, started.size)
        } finally {
            ShadowPausedAsyncTask.reset()
            // Closing twice is harmless, because ServerSocket.close does nothing on a closed
            // socket.
            server.close()
        }
    }

    @Test
    fun missingApkLetsLoginGoOn() {
        http.setUpdate("5.0.57", mapOf("TaxiAndroid.apk" to ByteArray(1000)))
        File(http.dataDir, "update/TaxiAndroid.apk").delete()
        val welcome = StartSupport.welcome().get()
        // The toast is the first sign that the failed download is over.
        StartSupport.await("the download to end") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Архив приложения не найден", ShadowToast.getTextOfLatestToast())
        assertEquals(3, prefs.updateInfo.state)

        welcome.onBtnLogin(null)
        assertEquals(frmLicenseInfo::class.java.name, shadowOf(welcome).nextStartedActivityForResult.intent.component!!.className)
    }

    /** The staging list: callsigns and ranges, comma separated, lines joined */
    @Test
    fun stagingListRule() {
        val welcome = StartSupport.welcome().get()
        // isStagingBuild is private and is reached by reflection; the lambda sets the callsign in
        // prefs before each call.
        val isStaging = frmWelcome::class.java.getDeclaredMethod("isStagingBuild").apply { isAccessible = true }
        val staging = { callsign: Int -> prefs.setCallsign(callsign); isStaging.invoke(welcome) as Boolean }
        // There is no staging.zxc yet, so no callsign is staging.
        assertFalse(staging(3000))
        // Ranges include both ends, the empty entry after the trailing comma is skipped and the
        // newline separates entries, so 100, 105 and 2200 through 4000 count.
        local("staging.zxc").writeText("100,2200-4000,\n105")
        assertTrue(staging(3000))
        assertTrue(staging(2200))
        assertTrue(staging(4000))
        assertTrue(staging(105))
        assertTrue(staging(100))
        assertFalse(staging(101))
        assertFalse(staging(4001))
        assertFalse(staging(0))
        // One entry that is not a number makes the whole list match nothing, so even a listed 3000
        // is not staging.
        local("staging.zxc").writeText("abc,3000")
        assertFalse(staging(3000))
    }
}
