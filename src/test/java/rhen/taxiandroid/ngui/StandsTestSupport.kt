/*
 * Shared steps for the stand tests: logs crew 101 in, waits for the stands grid and the server's
 * five stands, then reads and taps grid cells by stand name. It wraps DispatchTestSupport, and the
 * grid helpers go through the frmStoyanList saved by loginToStands, so loginToStands must run
 * before any cell call. Screens are found by counting what was already opened before a step.
 * Confirmations are answered by handing RESULT_OK back to the caller. The siren is checked by
 * reading the sound player's private field.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.GridView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import res.R
import rhen.taxiandroid.comm.DispatchTestSupport
import rhen.taxiandroid.comm.Session
import java.io.File

/** The stand screens' shared steps: crew 101 logged in on the stands grid of the dispatch stand-in */
class StandsTestSupport {
    val t = DispatchTestSupport()
    val dispatch get() = t.dispatch
    /**
     * Read anew on every use, so it follows a restarted session; it throws while no session is
     * running.
     */
    val session: Session get() = Session.current()!!
    /**
     * Set only by loginToStands; reading it before login throws.
     */
    lateinit var stands: frmStoyanList

    fun loginToStands(): frmStoyanList {
        t.login(101, "123456")
        stands = t.awaitScreen(frmStoyanList::class.java)
        // The stand helpers go by index in the session's list, so login waits until all five
        // stands have arrived.
        t.await("stands from the server") { session.getStoyanRecords().size.takeIf { it == 5 } }
        return stands
    }

    fun stop() = t.stop()

    /** The grid's cell view at the position, as the adapter draws it */
    fun cellView(position: Int): View {
        val grid = stands.findViewById<GridView>(R.id.stoyanGrid)
        // Passing null as the recycled view makes the adapter build a fresh cell from its current
        // data, whether the cell is on screen or not.
        return grid.adapter.getView(position, null, grid)
    }

    /** The grid's cell at the position: name and count texts */
    fun cell(position: Int): Pair<String, String> {
        val v = cellView(position)
        return v.findViewById<TextView>(R.id.text_queue_point_name).text.toString() to
            v.findViewById<TextView>(R.id.text_queue_stoyan_auto).text.toString()
    }

    /**
     * Gives -1 for an unknown name, and the cell helpers then fail on a bad position.
     */
    fun position(name: String): Int = session.getStoyanRecords().indexOfFirst { it.name == name }

    /** Taps the grid cell of the stand with this name */
    fun tapStand(name: String) {
        val grid = stands.findViewById<GridView>(R.id.stoyanGrid)
        val pos = position(name)
        // the grid takes the session's stands on its next refresh (twice a second)
        t.await("grid refreshed") { t.pump(); (grid.adapter.count > pos && grid.adapter.getItem(pos) == session.getStoyanRecords()[pos]).takeIf { it } }
        grid.performItemClick(grid.adapter.getView(pos, null, grid), pos, 0)
    }

    /** The next screen of this class the app opens after the ones seen so far */
    fun <T : Activity> awaitNew(cls: Class<T>): T {
        // Screens opened before this call are skipped. Of those opened after it, the last one of
        // the class is returned, pumping the looper between polls.
        val seen = t.opened.size
        return t.await(cls.simpleName) { t.pump(); t.opened.drop(seen).lastOrNull { cls.isInstance(it) }?.let { cls.cast(it) } }
    }

    /** Confirms the frmConfirmation the activity started for a result, handing the result back */
    fun confirm(caller: Activity) {
        val c = awaitNew(frmConfirmation::class.java)
        c.onClickBtnConfirm(null)
        // The caller is handed RESULT_OK for the confirmation's own intent, as if the confirmation
        // had closed with that result.
        shadowOf(caller).receiveResult(c.intent, Activity.RESULT_OK, Intent())
    }

    /** A siren sound file the player can open, so the alarm signal can be seen */
    fun sirenFile() {
        val f = File(TaxiApplication.instance.prefs.getFilesPath() + "sounds/siren.wav")
        f.parentFile!!.mkdirs()
        // Sixteen zero bytes are enough for the file to exist; what the player can open is set by
        // the media info registered for this path.
        f.writeBytes(ByteArray(16))
        // Robolectric's player fails to prepare a source it has no info for, so the file's path is
        // registered with a duration of 1000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.path), ShadowMediaPlayer.MediaInfo(1000, 0))
    }

    /** The siren the sound player keeps while it sounds */
    fun siren(): MediaPlayer? = TaxiApplication.instance.soundPlayer.let { p ->
        p.javaClass.getDeclaredField("sirenPlayer").apply { isAccessible = true }.get(p) as MediaPlayer?
    }

    /**
     * A new plain view that handlers take as their click argument.
     */
    fun click(a: Activity): View = View(a)
}
