/*
 * Reads the main menu as the user sees it. Each grid row carries a left and a right button, and
 * only the visible ones count, in row order with left before right. button and pickRadio pick the
 * first exact text match and throw NoSuchElementException when none matches.
 */
package rhen.taxiandroid.ngui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.RadioButton
import org.robolectric.shadows.ShadowDialog
import res.R

/** The main menu's buttons as its adapter draws them, and the radio dialogs it opens */
object MainMenuTestSupport {
    fun buttons(menu: frmMainMenu): List<Button> {
        val grid = menu.findViewById<GridView>(R.id.grid_menu)
        val list = ArrayList<Button>()
        for (row in 0 until grid.adapter.count) {
            // getView with no view to reuse inflates each row, so the buttons exist even though
            // the grid was never laid out.
            val v = grid.adapter.getView(row, null, grid)
            for (id in listOf(R.id.left_button, R.id.right_button)) {
                val b = v.findViewById<Button>(id)
                if (b.visibility == View.VISIBLE) list.add(b)
            }
        }
        return list
    }

    fun titles(menu: frmMainMenu): List<String> = buttons(menu).map { it.text.toString() }

    fun button(menu: frmMainMenu, title: String): Button = buttons(menu).first { it.text.toString() == title }

    /** Clicks the radio button of this text in the dialog shown last */
    fun pickRadio(text: String) {
        // The dialog shown last must contain a radio_group whose children are all RadioButtons.
        val group = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.radio_group)
        (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text.toString() == text }.performClick()
    }
}
