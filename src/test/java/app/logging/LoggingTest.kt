/*
 * Robolectric tests of logging setup and upload. The first test logs in through
 * DispatchTestSupport so the server's settings take effect. It then points the upload at this
 * test's own HTTP server and checks what arrives there. The second test drives the level mapping
 * directly. LogSupport resets the process-wide LogConfigurator by reflection for the current
 * application. It also runs the remote appender's upload loop on a short-interval daemon thread,
 * so uploads happen while the test waits.
 */
package app.logging

import app.appender.LogcatAppender
import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import rhen.taxiandroid.comm.DispatchTestSupport
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.frmStoyanList
import stubs.server.HttpStandIn

/** B1: log4j level and upload URL from the server settings, the SQLite queue and the batch upload */
@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    /**
     * Per-test folder that holds the HTTP server's data directory; JUnit deletes it after each
     * test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var http: HttpStandIn

    /**
     * Port 0 lets the server take a free port, which the test reads back through http.port.
     */
    @Before fun start() { http = HttpStandIn(0, tmp.newFolder("data")).start() }
    @After fun stop() = http.stop()

    @Test
    fun logLinesGoToTheLogServer() {
        // Reset first so this test's application gets its own configurator.
        val conf = LogSupport.fresh()
        val t = DispatchTestSupport()
        try {
            t.login(101, "123456")
            t.awaitScreen(frmStoyanList::class.java)
            // the Session applied the server's level (1 = INFO) and cabinet address
            assertEquals(Level.INFO, Logger.getRootLogger().level)
            // The cabinet address from the login settings gets the upload path appended.
            assertEquals("http://127.0.0.1:8089/autocabinet/uploadlog", conf.loadSendUrl())
        } finally {
            t.stop()
        }
        // Checked after the session stops: the Logcat appender stays attached to the root logger.
        assertTrue(Logger.getRootLogger().allAppenders.toList().any { it is LogcatAppender })

        // this test's stand-in serves as the cabinet
        conf.setSendApiUrl("http://127.0.0.1:${http.port}")
        val log = org.slf4j.LoggerFactory.getLogger(LoggingTest::class.java)
        // DEBUG is below the INFO level set during login, so only the next two lines should be
        // queued; the error also carries a stack trace, which must reach the server.
        log.debug("below the level")
        log.info("first line for the server")
        log.error("second line", IllegalStateException("boom"))
        // the second appender writes to the Android log
        assertTrue(ShadowLog.getLogsForTag(LoggingTest::class.java.name).any { it.msg == "first line for the server" })

        // A 200 ms interval lets the loop run many times within await's 20 s limit.
        LogSupport.sendEvery(conf.appender!!, 200) {
            LogSupport.await("the upload") { http.logUploads.any { it.text.contains("second line") } }
        }
        // Uploads may be split into several batches, so their texts are joined before searching.
        val text = http.logUploads.joinToString("") { it.text }
        assertTrue(text.contains("INFO : first line for the server"))
        assertTrue(text.contains("java.lang.IllegalStateException: boom"))
        assertFalse(text.contains("below the level"))
        // The first batch carries the login's callsign 101 and this device's Android id.
        val first = http.logUploads.first()
        assertEquals("101", first.callsign)
        assertEquals(TaxiApplication.instance.prefs.getAndroidId(), first.androidId)
        assertTrue(first.firstDate.toLong() > 0)
        // what was sent has left the queue
        assertTrue(LogDatabase(RuntimeEnvironment.getApplication()).selectBatch(10_000).none { it.message.contains("second line") })
    }

    /** Server levels: 0 off, 1 info, 2 debug; others are off now and stored as info */
    @Test
    fun levelRules() {
        val conf = LogSupport.fresh()
        val root = Logger.getRootLogger()
        // The sequence 2, 0, 1 walks through DEBUG, OFF and INFO in turn.
        conf.applyLevel(2)
        assertEquals(Level.DEBUG, root.level)
        conf.applyLevel(0)
        assertEquals(Level.OFF, root.level)
        conf.applyLevel(1)
        assertEquals(Level.INFO, root.level)
        // 7 is not one of the known codes and turns logging off.
        conf.applyLevel(7)
        assertEquals(Level.OFF, root.level)
        // after a restart the stored level applies, and so does the stored address
        conf.setSendApiUrl("http://logs.example")
        // Rebuilding reads back what applyLevel(7) stored, so the root level becomes INFO although
        // it was OFF a moment ago.
        LogSupport.fresh()
        assertEquals(Level.INFO, root.level)
        // The stored base address is read back and gets the upload path appended.
        assertEquals("http://logs.example/autocabinet/uploadlog", LogConfigurator.getInstance().loadSendUrl())
    }
}

/**
 * LogConfigurator and its appender are process-wide singletons, while Robolectric gives each test a
 * new application: a test that looks at them starts one for its own application.
 */
object LogSupport {
    /**
     * Clears the root logger's appenders and the private static instance, so getInstance() builds
     * a new configurator for the current application.
     */
    fun fresh(): LogConfigurator {
        Logger.getRootLogger().removeAllAppenders()
        LogConfigurator::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return LogConfigurator.getInstance()
    }

    /**
     * Runs the appender's upload loop with a short interval instead of its 3 minutes, while [body]
     * runs; the loop ends when its thread is interrupted in its sleep.
     */
    fun sendEvery(appender: RemoteLogAppender, millis: Long, body: () -> Unit) {
        // These members are reached by reflection, so renaming intervalMillis or sendPendingLogs
        // in RemoteLogAppender breaks these tests at run time, not at compile time.
        RemoteLogAppender::class.java.getDeclaredField("intervalMillis").apply { isAccessible = true }.setLong(appender, millis)
        val loop = RemoteLogAppender::class.java.getDeclaredMethod("sendPendingLogs").apply { isAccessible = true }
        // Daemon, so the loop thread can never keep the JVM alive after the tests end.
        val thread = Thread { loop.invoke(appender) }.apply { isDaemon = true; start() }
        try {
            body()
        } finally {
            // The interrupt sits in finally, so the loop stops even when body fails an assertion.
            thread.interrupt()
        }
    }

    /**
     * Polls every 50 ms for up to 20 s and fails with the given description on timeout.
     */
    fun await(what: String, f: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!f()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }
}
