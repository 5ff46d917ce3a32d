/*
 * Shows the in-trip order menu as a grid of entries, each pairing a label, an icon, an enabled
 * flag and an action. onCreate sets prefs and a MenuAdapter and then calls updateMenu, and
 * buildMenuItems supplies the entries. Cancelling an order goes to a confirmation screen first,
 * and the real cancel runs only when onActivityResult sees RESULT_OK. The cancel entry's tick
 * callback starts a Timer that refreshes that button's countdown and enabled state every second
 * until onDestroy cancels it. Most actions that send something to the server close the menu
 * afterwards.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.GridView
import app.menu.SettingsMenuActivity
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.settings.Base64Coder
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.system.MainMenuRec
import tariff.TripTracker
import java.util.Timer
import java.util.TimerTask

class frmGpsMeterMenu : SettingsMenuActivity() {

    companion object {
        /**
         * Request code for the confirmation screen, which onActivityResult matches before it
         * cancels the order.
         */
        private const val CONFIRM_REQUEST = 1
    }

    /**
     * Read once when the activity is constructed, and every method below works on this same
     * record.
     */
    private val order: OrderRecord = session.clientState.order
    /**
     * Set by startTimerUpdater, then cancelled and cleared in onDestroy.
     */
    private var timer: Timer? = null


    private fun callClient() {
        // Dials directly only when calls to the client are allowed and a phone is present; otherwise it asks the
        // server to connect the call.
        if (!session.prefs.isCallToClientAllowed() || "" == order.phone) {
            session.sendMessageToServer(-1, "Соедините меня с клиентом")
        } else {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + order.phone)))
        }
        // The menu closes in both branches, whether the dial screen was opened or the request was
        // sent.
        finish()
    }

    private fun cancelOrderConfirm() {
        // The shared confirmation screen is set up through extras, and its answer comes back under
        // CONFIRM_REQUEST.
        val i = Intent(this, frmConfirmation::class.java)
            .putExtra("namebutton", "СНЯТЬ ЗАКАЗ")
            .putExtra("text", "ВЫ УВЕРЕНЫ ?")
            .putExtra("iconid", DrawableRes.ic_cancel_order)
            .putExtra("visiblebtn", true)
        startActivityForResult(i, CONFIRM_REQUEST)
    }

    private fun sendLate() {
        session.sendLateAsync()
        finish()
    }

    private fun openRoute() {
        // The address list is packed into one string with Base64Coder and passed as "adrlist", and
        // the menu stays open behind the route screen.
        val adrList = AddressRecord.packToStr(order.addressList, Base64Coder.getInstance())
        startActivity(Intent(baseContext, frmChooseAddress::class.java).putExtra("adrlist", adrList))
    }

    private fun arrived() {
        // Arrival is reported only when the GPS meter says the crew is in place; otherwise a
        // warning is shown, and the menu closes either way.
        if (session.gpsMeter.ekipInPlace) {
            session.sendArrived()
        } else {
            session.showMessage("Внимание!!!", "Вы находитесь не по адресу!")
        }
        finish()
    }

    /**
     * The Timer fires at once and then every 1000 ms on a background thread, so each tick hands
     * its work to the UI thread before it touches the button.
     */
    private fun startTimerUpdater(btn: Button) {
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        // Integer division truncates, so 95,400 ms left gives 95 seconds and the
                        // label "01:35", while 999 ms left gives 0 and the plain label.
                        val secondsLeft = (order.timestampCancelOrderEnabled - session.gpsMeter.now.getTime()) / 1000
                        if (secondsLeft > 0) {
                            val minutes = (secondsLeft / 60).toInt()
                            val seconds = (secondsLeft % 60).toInt()
                            btn.text = String.format("Снять заказ\n%02d:%02d", minutes, seconds)
                        } else {
                            btn.text = "Снять заказ"
                        }
                        // The enabled state is worked out again on every tick from the order flags
                        // and the meter's current time, apart from the countdown text.
                        btn.isEnabled = order.isCanCancelOrder && order.isCanCancelOrderWithTime(session.gpsMeter.now.getTime())
                    }
                }
            }, 0, 1000)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, including a declined confirmation, leaves the order and the menu as
        // they are.
        if (resultCode == RESULT_OK && requestCode == CONFIRM_REQUEST) {
            session.cancelOrderAsync()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.frm_gps_meter_menu)
        // Set before updateMenu, because buildMenuItems reads prefs for the registration and
        // meet-order checks.
        prefs = (applicationContext as TaxiApplication).prefs
        menuAdapter = MenuAdapter()
        findViewById<GridView>(ViewIds.grid_menu).adapter = menuAdapter
        updateMenu()
    }

    override fun onDestroy() {
        // Stops the ticks so they no longer post updates to this destroyed activity's button.
        timer?.cancel()
        timer = null
        super.onDestroy()
    }

    /**
     * The menu closes when settings change, without being rebuilt.
     */
    override fun onSettingsChanged() {
        finish()
    }

    /**
     * Entries go in a fixed order, and the conditional ones are left out entirely rather than
     * shown disabled. The cancel entry starts disabled and relies on its actionTimerTick,
     * startTimerUpdater, to enable it.
     */
    override fun buildMenuItems(): List<MainMenuRec> {
        val items = mutableListOf<MainMenuRec>()

        // Message to dispatcher
        items.add(MainMenuRec(
            title = "Сообщение диспетчеру",
            imageResId = DrawableRes.ic_message_dispatcher,
            enabled = true,
            action = { openMessages() }
        ))

        // Route
        items.add(MainMenuRec(
            title = "Маршрут",
            imageResId = DrawableRes.ic_route,
            enabled = true,
            action = { openRoute() }
        ))

        // Stand at address
        items.add(MainMenuRec(
            title = "Стою по адресу",
            imageResId = DrawableRes.ic_at_address,
            enabled = session.clientState.subState == 6,
            action = { arrived() }
        ))

        // Connect with client
        items.add(MainMenuRec(
            title = "Соединить с клиентом",
            imageResId = DrawableRes.ic_call_client,
            enabled = session.clientState.state != 12 && order.idx != 0,
            action = { callClient() }
        ))

        // Client late
        if (prefs.isRegistered()) {
            // "Client late" is possible with no trip tracked and subState not 9, or with an active
            // but paused trip whose routeNum is -1; order.isCanClientLate must also hold.
            val trackStatus = session.gpsMeter.status
            val enabled = (trackStatus == TripTracker.TripStatus.none && session.clientState.subState != 9)
                    || (trackStatus == TripTracker.TripStatus.active && session.gpsMeter.paused &&
                        session.gpsMeter.routeNum == -1)

            // Added only for registered users.
            items.add(MainMenuRec(
                title = "Не выходят",
                imageResId = DrawableRes.ic_client_late,
                enabled = enabled && order.isCanClientLate,
                action = { sendLate() }
            ))
        }

        // Cancel order
        items.add(MainMenuRec(
            title = "Снять заказ",
            imageResId = DrawableRes.ic_cancel_order,
            enabled = false,
            action = ::cancelOrderConfirm,
            actionTimerTick = ::startTimerUpdater
        ))

        // Meet order for auto
        if (prefs.isMeetOrderForAutoAvailable()) {
            // Shown only when meet-order-for-auto is available; the icon reflects isMeetOrderForAuto.
            val meetOrderIcon = if (prefs.isMeetOrderForAuto()) DrawableRes.ic_meet_order_on else DrawableRes.ic_meet_order_off
            items.add(MainMenuRec(
                title = getString(StringRes.menu_meet_order_for_auto),
                imageResId = meetOrderIcon,
                enabled = true,
                action = { showMeetOrderDialog() }
            ))
        }

        // Pre-order for auto
        val vibroIcon = if (session.prefs.isPredvarOrderForAuto()) DrawableRes.ic_predvar_order_on else DrawableRes.ic_predvar_order_off
        // Unlike the meet-order entry, this one is always present and enabled; its icon comes from
        // session.prefs.
        items.add(MainMenuRec(
            title = getString(StringRes.menu_predvar_order_for_auto),
            imageResId = vibroIcon,
            enabled = true,
            action = { showPredvarOrderDialog() }
        ))

        // Planned orders
        items.add(MainMenuRec(
            title = "Предварит. заказы",
            imageResId = DrawableRes.ic_predvar_orders,
            enabled = true,
            action = { openReservations() }
        ))

        // The mutable list is returned as a read-only List.
        return items
    }
}
