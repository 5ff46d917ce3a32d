/*
 * Base activity for a two-column settings menu: subclasses supply the items through buildMenuItems
 * and react through onSettingsChanged, and MenuAdapter lays the items out two per row.
 * Radio-button dialogs are built with createDialog, which tracks the latest dialog so it is
 * dismissed when the activity is destroyed. The meet-order and predvar-order toggles send the
 * value to the server before storing it in prefs. A ServerException leaves the stored value
 * unchanged and shows an error, but onSettingsChanged still runs.
 */
package app.menu

import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import org.slf4j.LoggerFactory
import app.network.ServerException
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.ngui.frmMessageList
import rhen.taxiandroid.ngui.frmReservationOrderList
import rhen.taxiandroid.system.MainMenuRec
import kotlin.math.floor

abstract class SettingsMenuActivity : BaseActivity() {

    /**
     * Only the latest dialog from createDialog is kept here; each new dialog replaces the previous
     * reference without dismissing it.
     */
    private var currentDialog: android.app.Dialog? = null

    protected val logger = LoggerFactory.getLogger(javaClass)

    protected lateinit var menuAdapter: MenuAdapter

    override fun onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity.
        currentDialog?.dismiss()
        super.onDestroy()
    }

    protected fun createDialog(): android.app.Dialog {
        val dialog = android.app.Dialog(this)
        if (!prefs.isDayTheme()) {
            // Tint the dialog background for the night theme
            dialog.window!!.decorView.background.colorFilter = LightingColorFilter(
                Color.BLACK,
                resources.getColor(ColorRes.night_dialog_background)
            )
        }
        // This layout must contain ViewIds.radio_group, because the show dialog methods look it up
        // and fill it with buttons.
        dialog.setContentView(LayoutRes.radio_dialog)
        currentDialog = dialog
        return dialog
    }

    protected fun createTypeButton(dialog: android.app.Dialog, type: String): RadioButton {
        val rb = RadioButton(this)
        // Any type other than "auto" or "day" gets the night label.
        rb.text = if (type == "auto") getString(StringRes.ui_mode_auto) else if (type == "day") getString(
            StringRes.ui_mode_day
        ) else getString(StringRes.ui_mode_night)
        rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        // A button is checked only when the stored mode equals type exactly.
        rb.isChecked = prefs.getCurrThemeMode() == type
        // Choosing a mode closes the dialog, stores the mode and finishes this activity.
        rb.setOnClickListener {
            dialog.dismiss()
            prefs.setThemeMode(type)
            finish()
        }
        return rb
    }

    protected fun createRadioButton(name: String): RadioButton {
        val rb = RadioButton(this)
        rb.text = name
        rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        return rb
    }

    protected fun openReservations() {
        val intent = Intent(this, frmReservationOrderList::class.java)
        startActivity(intent)
        // Calling finish after startActivity removes this menu from the back stack, so the list
        // replaces it.
        finish()
    }

    protected fun openMessages() {
        val intent = Intent(baseContext, frmMessageList::class.java)
        startActivity(intent)
        finish()
    }

    protected fun showMeetOrderDialog() {
        val dialog = createDialog()
        dialog.setTitle(getString(StringRes.sound_dialog_title))
        val rg = dialog.findViewById<RadioGroup>(ViewIds.radio_group)

        // Exactly one of the two buttons starts checked, depending on the stored flag.
        val rbOn = createRadioButton(getString(StringRes.rb_on_2))
        rbOn.isChecked = prefs.isMeetOrderForAuto()
        rbOn.setOnClickListener {
            dialog.dismiss()
            applyMeetOrderSetting(true)
        }
        val rbOff = createRadioButton(getString(StringRes.rb_off_2))
        rbOff.isChecked = !prefs.isMeetOrderForAuto()
        rbOff.setOnClickListener {
            dialog.dismiss()
            applyMeetOrderSetting(false)
        }

        rg.addView(rbOn)
        rg.addView(rbOff)
        dialog.show()
    }

    private fun applyMeetOrderSetting(enabled: Boolean) {
        try {
            // The server call comes first, so if it throws ServerException, the local preference
            // keeps its old value.
            session.sendMeetOrderSetting(enabled)
            prefs.setMeetOrderForAuto(enabled)
        } catch (e: ServerException) {
            session.showMessage(
                "Ошибка",
                "Произошла ошибка при отправке данных"
            )
            e.printStackTrace()
        }
        // This runs on both the success path and the ServerException path, so the subclass
        // refreshes from whatever value prefs now holds.
        onSettingsChanged()
    }

    protected fun showPredvarOrderDialog() {
        val dialog = createDialog()
        dialog.setTitle(getString(StringRes.vibration_dialog_title))
        val rg = dialog.findViewById<RadioGroup>(ViewIds.radio_group)

        val rbOn = createRadioButton(getString(StringRes.rb_on_2))
        rbOn.isChecked = prefs.isPredvarOrderForAuto()
        rbOn.setOnClickListener {
            dialog.dismiss()
            applyPredvarOrderSetting(true)
        }

        val rbOff = createRadioButton(getString(StringRes.rb_off_2))
        rbOff.isChecked = !prefs.isPredvarOrderForAuto()
        rbOff.setOnClickListener {
            dialog.dismiss()
            applyPredvarOrderSetting(false)
        }

        rg.addView(rbOn)
        rg.addView(rbOff)
        dialog.show()
    }

    private fun applyPredvarOrderSetting(enabled: Boolean) {
        // Same order as for the meet order: the preference changes only after the server accepts the value.
        try {
            session.sendPredvarOrderSetting(enabled)
            prefs.setPredvarOrderForAuto(enabled)
        } catch (e: ServerException) {
            e.printStackTrace()
            // This failure is shown as a short toast, unlike the meet-order path, which uses
            // session.showMessage.
            Toast.makeText(this, "Ошибка при обращение к серверу!", Toast.LENGTH_SHORT).show()
        }
        onSettingsChanged()
    }

    protected fun updateMenu() {
        // Rebuilds the list from the subclass and replaces the adapter's items, which triggers a
        // redraw.
        menuAdapter.setItems(buildMenuItems())
    }

    fun onClickBtnCancel(view: View) {
        finish()
    }

    protected abstract fun onSettingsChanged()

    protected abstract fun buildMenuItems(): List<MainMenuRec>

    inner class MenuAdapter : BaseAdapter() {

        // Empty until setItems is called, so the adapter has zero rows before the first
        // updateMenu.
        private var items: List<MainMenuRec> = ArrayList()

        // Two menu items per row
        override fun getCount(): Int {
            // This rounds half the item count up: 5 items gives 2.5 + 0.5 = 3.0, which is 3 rows,
            // and 4 items gives 2.5 floored to 2 rows.
            return floor((items.size / 2f + 0.5f).toDouble()).toInt()
        }

        override fun getItem(position: Int): MainMenuRec? {
            // Returns null past the end, which is how getView detects the missing right item in
            // the last row of an odd-length list.
            return if (position >= items.size) null else items[position]
        }

        fun setItems(items: List<MainMenuRec>) {
            this.items = items
            notifyDataSetChanged()
        }

        override fun getItemId(position: Int): Long {
            // Every row reports the same id.
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = layoutInflater.inflate(LayoutRes.mainmenurec, null)
            // For any position below getCount, 2 * position is at most size - 1, so the left item
            // always exists.
            val leftItem = getItem(2 * position)!!
            val leftButton = view.findViewById<Button>(ViewIds.left_button)
            bindButton(leftButton, leftItem)

            val rightItem = getItem(2 * position + 1)
            if (rightItem != null) {
                val rightButton = view.findViewById<Button>(ViewIds.right_button)
                bindButton(rightButton, rightItem)
            } else {
                // INVISIBLE still takes up layout space, unlike GONE, so the row keeps its
                // two-column shape.
                view.findViewById<Button>(ViewIds.right_button).visibility = View.INVISIBLE
            }
            return view
        }

        private fun bindButton(button: Button, item: MainMenuRec) {
            button.text = item.title
            // The item's image is placed above the button text.
            button.setCompoundDrawablesWithIntrinsicBounds(null, button.resources.getDrawable(item.imageResId), null, null)
            button.setOnClickListener { v -> runMenuAction(item, v) }

            // This optional callback receives the bound button each time a row is built.
            item.actionTimerTick?.invoke(button)

            // This is set after the click listener, so a disabled item is still shown with its
            // title and image but does not respond to clicks.
            button.isEnabled = item.enabled
        }

        private fun runMenuAction(menuRec: MainMenuRec, v: View) {
            menuRec.action.invoke()
        }
    }

}
