/*
 * Logs in as 101, has the dispatch side push the block-by-other state with a message, and checks
 * that frmBlockByState opens and that the session's client state holds both the state and its
 * text.
 */
package rhen.taxiandroid.comm

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rhen.taxiandroid.ngui.frmBlockByState
import rhen.taxiandroid.ngui.frmStoyanList
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest

/** L3: a client state pushed by the server opens its screen through frmTemp */
@RunWith(RobolectricTestRunner::class)
class StateRoutingTest {
    private val t = DispatchTestSupport()

    @After
    fun tearDown() = t.stop()

    @Test
    fun pushedBlockOpensBlockScreen() {
        t.login(101, "123456")
        t.awaitScreen(frmStoyanList::class.java)
        // The last argument is the order number; 0 here, while the order tests pass 501 or 502 in
        // that place.
        t.dispatch.pushState(101, PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_OTHER, "Заблокирован диспетчером", 0)
        t.awaitScreen(frmBlockByState::class.java)
        assertEquals(PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_OTHER, Session.current()!!.clientState.state)
        assertEquals("Заблокирован диспетчером", Session.current()!!.clientState.stateMessage)
    }
}
