/*
 * Tests of crash handling and event delivery to the dispatch server. The crash test saves the
 * CrashHandler singleton and the default uncaught-exception handler. It resets both by reflection
 * to act out a plain JVM and then a device, and restores them afterwards so later tests see the
 * earlier state. The event tests log in through DispatchTestSupport and read what the dispatch
 * test server received. EventStore's single-slot storage is also checked directly.
 */
package app.settings

import app.logging.LogConfigurator
import app.logging.LogSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rhen.taxiandroid.comm.DispatchTestSupport
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.frmStoyanList
import rhen.taxiandroid.protocol.PacketAppLogEventRequest
import rhen.taxiandroid.protocol.PacketClientEventRequest

/** B2: the crash handler, app events to the dispatch server, the stored client event */
@RunWith(RobolectricTestRunner::class)
class CrashEventsTest {

    @Test
    fun crashHandlerInstalledOnceHandsOn() {
        // instance is a private static field; reflection lets the test clear it and put it back.
        val instanceField = CrashHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val installed = instanceField.get(null)
        val saved = Thread.getDefaultUncaughtExceptionHandler()
        val app = RuntimeEnvironment.getApplication()
        LogSupport.fresh()
        try {
            // a plain JVM: no handler before the app's; the crash is logged and nothing is handed on
            instanceField.set(null, null)
            Thread.setDefaultUncaughtExceptionHandler(null)
            AppSettings(app)
            // Nothing is asserted here: the step passes as long as handling a crash with no
            // earlier handler returns without throwing.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), RuntimeException("alone"))

            // a device: the system's handler gets the crash once, although settings are built twice
            val seen = ArrayList<Throwable>()
            instanceField.set(null, null)
            // Plays the system's handler and records each throwable handed to it.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> seen.add(e) }
            AppSettings(app)
            // Built a second time: the single entry expected below shows the crash must not be
            // handed on twice.
            AppSettings(app)
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            // The installed default handler must be the singleton itself.
            assertSame(CrashHandler.getInstance(), handler)
            val boom = RuntimeException("boom")
            handler.uncaughtException(Thread.currentThread(), boom)
            assertEquals(listOf<Throwable>(boom), seen)
        } finally {
            // Restored in finally, so a failure cannot leave this test's handlers installed for
            // the rest of the run.
            instanceField.set(null, installed)
            Thread.setDefaultUncaughtExceptionHandler(saved)
            LogSupport.fresh()
        }
    }

    @Test
    fun eventsReachTheServer() {
        val app = RuntimeEnvironment.getApplication()
        // a client event stored before the connection dropped (the Session loads the store first)
        EventStore(app).apply { load(); save(PacketClientEventRequest(PacketClientEventRequest.EVENT_ARRIVED, 777)) }
        val t = DispatchTestSupport()
        try {
            t.login(101, "123456")
            t.awaitScreen(frmStoyanList::class.java)
            // The dispatch test server records client events as "callsign event order", so 777 is
            // the order saved before login.
            t.await("the stored event") { t.dispatch.clientEvents.firstOrNull { it == "101 ${PacketClientEventRequest.EVENT_ARRIVED} 777" } }

            // app events go out while online; order -1 is sent as no order
            val session = Session.current()!!
            // Order -1 must arrive as null, per the expected list below.
            session.logAppEvent(PacketAppLogEventRequest(-1, 1000L, 1, "pause"))
            session.logAppEvent(PacketAppLogEventRequest(55, 2000L, 2, "resume"))
            // takeIf yields null until two app events are in, which keeps the wait going.
            val got = t.await("app events") { t.dispatch.getReceived(PacketAppLogEventRequest::class.java).takeIf { it.size >= 2 } }
            // Compared as an ordered list, so the events must arrive in the order they were
            // logged.
            assertEquals(listOf(PacketAppLogEventRequest(null, 1000L, 1, "pause"), PacketAppLogEventRequest(55, 2000L, 2, "resume")), got)
        } finally {
            t.stop()
        }
    }

    /** The store keeps one event: the last saved; saving null clears it */
    @Test
    fun eventStoreKeepsTheLast() {
        val store = EventStore(RuntimeEnvironment.getApplication())
        // Nothing has been saved for this application yet, so load() gives null.
        assertNull(store.load())
        store.save(PacketClientEventRequest(PacketClientEventRequest.EVENT_ARRIVED, 1))
        // The second save replaces the first instead of queuing behind it.
        store.save(PacketClientEventRequest(PacketClientEventRequest.EVENT_TAXSTART, 2))
        assertEquals(PacketClientEventRequest(PacketClientEventRequest.EVENT_TAXSTART, 2), store.load())
        store.save(null)
        assertNull(store.load())
    }
}
