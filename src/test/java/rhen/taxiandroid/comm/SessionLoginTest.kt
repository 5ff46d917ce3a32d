/*
 * Logs in through frmWelcome against the dispatch side. The right password leads through
 * frmConnecting to the stands list with the session connected and 101 online. A wrong one opens a
 * new frmWelcome showing the error, with the callsign kept. A third test checks that ServerClock
 * follows a server time an hour ahead.
 */
package rhen.taxiandroid.comm

import android.widget.TextView
import app.settings.ServerClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R
import rhen.taxiandroid.ngui.frmConnecting
import rhen.taxiandroid.ngui.frmStoyanList
import rhen.taxiandroid.ngui.frmWelcome
import java.util.Date

/** L1: connect from frmWelcome through the dispatch stand-in; a refused login comes back */
@RunWith(RobolectricTestRunner::class)
class SessionLoginTest {
    private val t = DispatchTestSupport()

    @After
    fun tearDown() = t.stop()

    @Test
    fun loginReachesTheStands() {
        t.login(101, "123456")
        t.awaitScreen(frmConnecting::class.java)
        t.awaitScreen(frmStoyanList::class.java)
        assertTrue(Session.current()!!.isConnected)
        assertTrue(t.dispatch.isOnline(101))
    }

    @Test
    fun wrongPasswordBringsWelcomeBack() {
        val first = t.login(101, "654321")
        // Looks for a frmWelcome other than the one login returned, since the refused login opens
        // a new one.
        val welcome = t.await("welcome again") { t.pump(); t.opened.lastOrNull { it is frmWelcome && it !== first } as frmWelcome? }
        assertEquals("Неверный позывной или пароль!", welcome.findViewById<TextView>(R.id.tv_error).text.toString())
        assertEquals("101", welcome.findViewById<TextView>(R.id.et_pozivnoy).text.toString())
    }

    @Test
    fun theClockGoesByTheServerTimeItIsSyncedFrom() {
        val server = Date(System.currentTimeMillis() + 3_600_000)
        ServerClock.syncFromServer(server)
        try {
            // The clock must read at least the synced server time and no more than a minute past
            // it, which leaves room for a slow run.
            assertTrue(ServerClock.now().time - server.time in 0..60_000)
        } finally {
            // Syncing back to the device's own time keeps the hour's offset out of later tests.
            ServerClock.syncFromServer(Date())
        }
    }
}
