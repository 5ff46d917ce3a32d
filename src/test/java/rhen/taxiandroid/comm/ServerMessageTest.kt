/*
 * Logs in as callsign 101, waits for the stands list, then has the dispatch side push text
 * messages and checks what frmMessage shows. The second test pushes two messages and checks that
 * back on the newer one brings the older one back with its close button enabled.
 */
package rhen.taxiandroid.comm

import android.app.Instrumentation
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import res.R
import rhen.taxiandroid.ngui.frmMessage
import rhen.taxiandroid.ngui.frmStoyanList
import java.util.concurrent.TimeUnit

/** L4: a message pushed by the server is shown in frmMessage */
@RunWith(RobolectricTestRunner::class)
class ServerMessageTest {
    private val t = DispatchTestSupport()

    @After
    fun tearDown() = t.stop()

    @Test
    fun pushedMessageIsShown() {
        t.login(101, "123456")
        t.awaitScreen(frmStoyanList::class.java)
        t.dispatch.pushMessage(101, "Диспетчер", "Проверка связи")
        // awaitScreen pumps, so the frmMessage the session opens for the push is built and
        // returned.
        val message = t.awaitScreen(frmMessage::class.java)
        assertEquals("Диспетчер", message.findViewById<TextView>(R.id.tv_head).text.toString())
        assertEquals("Проверка связи", message.findViewById<TextView>(R.id.tv_message).text.toString())
    }

    /** Back on a newer message shows the older one again; its delay has passed, so it can be closed */
    @Test
    fun olderMessageAfterBackCanBeClosed() {
        t.login(101, "123456")
        t.awaitScreen(frmStoyanList::class.java)
        t.dispatch.pushMessage(101, "Диспетчер", "Первое")
        val message = t.awaitScreen(frmMessage::class.java)
        // Looper time only: the shadow clock moves four seconds ahead without any real wait.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        t.dispatch.pushMessage(101, "Диспетчер", "Второе")
        // Waits until the session's notifications hold both messages before the open screen is
        // told about the newer one.
        t.await("second message") { Session.current()!!.notifications.size.takeIf { it == 2 } }
        // An empty Intent goes to onNewIntent of the frmMessage already open, so the newer message
        // is expected to take its place before back is pressed.
        Instrumentation().callActivityOnNewIntent(message, Intent())
        message.onBackPressed()
        assertEquals("Первое", message.findViewById<TextView>(R.id.tv_message).text.toString())
        assertTrue(message.findViewById<Button>(R.id.btn_exit).isEnabled)
    }
}
