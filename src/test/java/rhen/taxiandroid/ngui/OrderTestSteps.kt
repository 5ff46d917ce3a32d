/*
 * Shared order-test steps, written as extensions on DispatchTestSupport, plus plain view helpers.
 * Most steps rest on two parts of DispatchTestSupport: opened, the list of screens the app
 * started, and await, which repeats a block until it returns non-null. Calling pump inside those
 * blocks lets posted work run between polls. Buttons are found by walking the view tree for their
 * texts, and adapter-backed rows are built by calling the adapter directly. PlayedSounds hooks
 * Robolectric's media player shadow to record which of its sound files were played.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import res.R
import rhen.taxiandroid.comm.DispatchTestSupport
import java.util.concurrent.TimeUnit

/*
 * Steps the order tests share on top of DispatchTestSupport: a driver's taps on the screens the
 * app opened, and the answers of screens started for a result.
 */

/** Callsign 101 logged in and on the stands screen */
fun DispatchTestSupport.loginToStands(): frmStoyanList {
    login(101, "123456")
    return awaitScreen(frmStoyanList::class.java)
}

/** Runs the action and waits for a screen of the class opened after it */
fun <T : Activity> DispatchTestSupport.next(cls: Class<T>, action: () -> Unit): T {
    // The count taken before the action marks where the new screens start, so an earlier screen of
    // the same class is never returned.
    val before = opened.size
    action()
    // lastOrNull picks the newest match if several opened; a null result keeps await polling.
    return await(cls.simpleName) { pump(); opened.drop(before).lastOrNull { cls.isInstance(it) }?.let { cls.cast(it) } }
}

/** The stand-in drops callsign 101's line; waits until the session sees it */
fun DispatchTestSupport.lineDown() {
    dispatch.disconnect(101)
    // Any state other than 3 counts as the session having seen the line drop.
    await("offline") { rhen.taxiandroid.comm.Session.current()!!.state.takeIf { it != 3 } }
}

/** Waits until the screen closes itself */
fun DispatchTestSupport.awaitFinished(a: Activity) {
    // takeIf turns false into null so await keeps polling; each round pumps, so the screen's
    // timers and handlers get to run.
    await("${a.javaClass.simpleName} closed") { pump(); a.isFinishing.takeIf { it } }
}

/**
 * The screen started for a result has closed: its answer goes back to the one that started it
 * (what that starts in turn is left for the next pump)
 */
fun DispatchTestSupport.answer(parent: Activity, child: Activity) {
    // child.intent is the intent the parent started it with; receiveResult uses it to find the
    // request and delivers the child's code and data to the parent's onActivityResult.
    awaitFinished(child)
    shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
}

/** Time passes on the main looper (the screens' polling and timers posted there) */
fun DispatchTestSupport.later(seconds: Long) {
    // This advances the main looper's clock by the given seconds and runs everything that comes
    // due, then pumps the rest.
    ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
    pump()
}

/** A button of a menu screen (frmMainMenu, frmGpsMeterMenu) by its title */
fun menuButton(menu: Activity, title: String): Button {
    // Each grid row holds a left and a right button; rows are built fresh by the adapter with no
    // recycled view, and the first title match is returned.
    val grid = menu.findViewById<GridView>(R.id.grid_menu)
    val adapter = grid.adapter
    for (i in 0 until adapter.count) {
        val row = adapter.getView(i, null, grid)
        for (id in intArrayOf(R.id.left_button, R.id.right_button)) {
            val b = row.findViewById<Button>(id)
            if (b.text.toString() == title) return b
        }
    }
    // Reaching here means no row had the title, so the test fails with the missing title named.
    throw AssertionError("no menu item $title")
}

/** The buttons under a view, with their texts */
fun buttons(root: View): List<Button> = when (root) {
    is Button -> listOf(root)
    is ViewGroup -> (0 until root.childCount).flatMap { buttons(root.getChildAt(it)) }
    else -> emptyList()
}

/**
 * This returns the first button with exactly this text in depth-first order; on a miss the error
 * lists every button text found under root.
 */
fun button(root: View, text: String): Button =
    buttons(root).firstOrNull { it.text.toString() == text } ?: throw AssertionError("no button $text in ${buttons(root).map { it.text }}")

/** A list row as the list's adapter binds it */
fun row(list: RecyclerView, position: Int): View {
    // The cast lets createViewHolder and bindViewHolder accept the holder type of any adapter.
    @Suppress("UNCHECKED_CAST")
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // The position's view type chooses the holder, so rows of different kinds are built as the
    // list would build them; the row is bound but never attached to the list.
    val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
    adapter.bindViewHolder(holder, position)
    return holder.itemView
}

/** Taps the screen's button with this text */
fun tap(a: Activity, text: String) {
    // The search covers the activity's whole window, not just its content view.
    val b = button(a.window.decorView, text)
    // A disabled button would ignore the click without a sign, so the test fails at the tap
    // instead.
    if (!b.isEnabled) throw AssertionError("$text is disabled")
    b.performClick()
}

/** The sounds the app starts: sound files are put where SoundPlayer looks, each player is recorded */
class PlayedSounds {
    private val players = java.util.concurrent.CopyOnWriteArrayList<org.robolectric.shadows.ShadowMediaPlayer>()
    private val sources = HashMap<String, org.robolectric.shadows.util.DataSource>()

    init {
        // The files go into the "sounds" folder under the app's files path; mkdirs creates it if
        // it is missing.
        val dir = java.io.File(TaxiApplication.instance.prefs.getFilesPath() + "sounds").apply { mkdirs() }
        for (name in listOf("free", "siren", "sirenpredv", "beep")) {
            val f = java.io.File(dir, "$name.wav")
            // The file content is never played: the MediaInfo below, with a 60000 ms duration and
            // no preparation delay, is what lets the shadow player prepare and start.
            f.writeBytes(ByteArray(64))
            sources[name] = org.robolectric.shadows.util.DataSource.toDataSource(f.path)
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(sources[name], org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60_000, 0))
        }
        // Every MediaPlayer created after this point is recorded; names maps each player's data
        // source back to its sound name and skips players with any other source.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /** e.g. ["free", "siren"] */
    fun names(): List<String> = players.mapNotNull { p -> sources.entries.firstOrNull { it.value == p.dataSource }?.key }
}
