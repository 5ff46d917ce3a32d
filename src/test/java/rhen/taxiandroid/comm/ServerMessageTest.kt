package rhen.taxiandroid.comm

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R
import rhen.taxiandroid.ngui.frmMessage
import rhen.taxiandroid.ngui.frmStoyanList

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
        val message = t.awaitScreen(frmMessage::class.java)
        assertEquals("Диспетчер", message.findViewById<TextView>(R.id.tv_head).text.toString())
        assertEquals("Проверка связи", message.findViewById<TextView>(R.id.tv_message).text.toString())
    }
}
