/*
 * Shows the current order from session.clientState.order on an acceptance screen and keeps it
 * current. onCreate reads the layout's label prefixes, applies theme colours, starts a one-second
 * refresh loop and then registers a listener that triggers an extra refresh whenever an order
 * record is delivered. Each refresh rebinds the order fields, rating and cost, refreshes the
 * status bar and may raise the wait-time dialog. The left button either returns to state 0 or
 * configures the GPS meter and switches to state -2, depending on the client state and sub-state.
 * onDestroy undoes the listener, the pending refreshes and the dialog.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.math.BigDecimal
import java.text.DecimalFormat

import kotlin.math.abs

import currency.Currency
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import money.MoneyFormatter

import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord

import app.resources.ColorRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ShiftStatusView
import app.resources.ViewIds

class frmOrderAccept : BaseActivity() {

    private val logger: Logger = LoggerFactory.getLogger(frmOrderAccept::class.java)

    /**
     * Maps a view id to the view found for it; findViewCached stores only non-null lookups, so a
     * missing id is searched again on every call.
     */
    var viewCache: MutableMap<Int, View> = mutableMapOf()

    private lateinit var statusBar: ShiftStatusView
    private var dialog: AlertDialog? = null
    /**
     * The label prefixes are read from the layout text in onCreate before the first bind
     * overwrites that text. bindOrderInfo prepends them to the order values, so the labels are not
     * repeated on each tick.
     */
    private lateinit var strCommentsBeg: String
    private lateinit var strFromBeg: String
    private lateinit var strToBeg: String
    private lateinit var strCategoryBeg: String
    private lateinit var strClientBeg: String
    private lateinit var strStatusBeg: String

    /**
     * Created with the constructing thread's looper; listener callbacks and the refresh loop both
     * run through it, so the view updates happen on that thread.
     */
    private val handler = Handler()

    /**
     * Held in a field so that onDestroy can remove the same instance it added. It only posts a
     * refresh, so the thread that fires the listener never touches views directly.
     */
    private val orderListener: (OrderRecord) -> Unit = {
        handler.post { scheduleRefresh() }
    }

    /**
     * Acts only once waitTime has gone negative and no dialog is pending. Setting
     * orderDialogPending keeps later ticks out of this branch while the flag stays set, so the
     * beep does not repeat every second. The dialog is built once and reused.
     */
    private fun showWaitTimeDialog() {
        val currentOrder = session.clientState.order
        if (session.gpsMeter.waitTime.time < 0 && !session.gpsMeter.orderDialogPending) {
            if (currentOrder.isCanTaxWaitTime) {
                session.gpsMeter.orderDialogPending = true
                if (dialog == null) {
                    dialog = session.gpsMeter.buildWaitDialog(this)
                }
                dialog?.let { dlg ->
                    if (!dlg.isShowing) {
                        TaxiApplication.instance.soundPlayer.playBeep()
                        dlg.show()
                    }
                }
            } else {
                session.gpsMeter.orderDialogPending = false
            }
        }
    }

    /**
     * Destructures orderCostRecord into sum and type. The cost row is shown only for a known type
     * with a positive sum. For APPROXIMATE, type.sign is prefixed to the formatted amount.
     */
    private fun showOrderCost() {
        val (sum, type) = session.clientState.order.orderCostRecord
        if (type != OrderCostType.UNKNOWN && sum > BigDecimal.ZERO) {
            val currency = Currency.fromCode(session.prefs.getCurrencyCode())
            val mf = MoneyFormatter(currency)
            (findViewCached(ViewIds.layoutCost) as LinearLayout).visibility = View.VISIBLE
            val sSum = mf.formatter().format(sum)
            val s = if (type == OrderCostType.APPROXIMATE) type.sign + sSum else sSum
            (findViewCached(ViewIds.txtCost) as TextView).text = s
        }
    }

    /**
     * Runs on every refresh tick. The region line appears only when the order's district differs
     * from the default district.
     */
    private fun bindOrderInfo() {
        val order = session.clientState.order
        if (order.idxDistrict != prefs.getDefaultDistrict().idx) {
            (findViewCached(ViewIds.txtRegion) as TextView).text = "Регион: " + prefs.getDistrictName(order.idxDistrict)
            (findViewCached(ViewIds.txtRegion) as TextView).visibility = View.VISIBLE
        } else {
            (findViewCached(ViewIds.txtRegion) as TextView).visibility = View.GONE
        }
        (findViewCached(ViewIds.txtComments) as TextView).text = strCommentsBeg + order.comment
        (findViewCached(ViewIds.txtTo) as TextView).text = strToBeg + order.to
        (findViewCached(ViewIds.txtCategory) as TextView).text = strCategoryBeg + order.phoneCat
        (findViewCached(ViewIds.txtClient) as TextView).text = strClientBeg + order.fio
        (findViewCached(ViewIds.txtStatus) as TextView).text = strStatusBeg + order.statusComplete

        // In state 6 the left button becomes the meter action and the distance comes from the GPS
        // meter. In every other state it comes from order.distance, and the timer shows a waiting
        // message.
        if (session.clientState.state == 6) {
            (findViewCached(ViewIds.btnLeft) as Button).text = "Таксометр"
            (findViewCached(ViewIds.btnLeft) as Button).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            val distM = session.gpsMeter.getDistToOrder()
            session.gpsMeter.updateEkipInPlace()
            // Distance is in metres and is shown in km with at most one decimal. For example, 1340
            // gives "1.3км. " with the locale's decimal separator. When the distance is not
            // positive or the preference is off, only the prefix and address are shown.
            if (prefs.isShowDistance() && distM > 0) {
                (findViewCached(ViewIds.txtFrom) as TextView).text = strFromBeg + DecimalFormat("#.#").format(distM / 1000.0) + "км. " + order.from
            } else {
                (findViewCached(ViewIds.txtFrom) as TextView).text = "$strFromBeg ${order.from}"
            }
            (findViewCached(ViewIds.txtTimer) as TextView).text = "Таймер: " + formatElapsed(session.gpsMeter.waitTime.time)
        } else {
            (findViewCached(ViewIds.btnLeft) as Button).text = "Назад"
            (findViewCached(ViewIds.btnLeft) as Button).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(DrawableRes.backArrow), null, null, null)
            (findViewCached(ViewIds.txtFrom) as TextView).text = strFromBeg + DecimalFormat("#.#").format(order.distance / 1000.toFloat()) + "км. " + order.from
            (findViewCached(ViewIds.txtTimer) as TextView).text = "Таймер: Ждите подтверждения заказа"
        }

        updateRating()
        showOrderCost()
    }

    /**
     * The rating views are visible only in states 0, 12 and 121 with a positive rating. A rating
     * outside 1–5 leaves whatever image was set before.
     */
    private fun updateRating() {
        val order = session.clientState.order
        if ((session.clientState.state == 0 || session.clientState.state == 12 || session.clientState.state == 121) && order.rating > 0) {
            (findViewCached(ViewIds.txtRatingTitle) as TextView).visibility = View.VISIBLE
            (findViewCached(ViewIds.imgRating) as ImageView).visibility = View.VISIBLE
            (findViewCached(ViewIds.txtRatingCount) as TextView).visibility = View.VISIBLE
            if (order.rating == 1) (findViewCached(ViewIds.imgRating) as ImageView).setImageResource(
                DrawableRes.rating1
            )
            if (order.rating == 2) (findViewCached(ViewIds.imgRating) as ImageView).setImageResource(
                DrawableRes.rating2
            )
            if (order.rating == 3) (findViewCached(ViewIds.imgRating) as ImageView).setImageResource(
                DrawableRes.rating3
            )
            if (order.rating == 4) (findViewCached(ViewIds.imgRating) as ImageView).setImageResource(
                DrawableRes.rating4
            )
            if (order.rating == 5) (findViewCached(ViewIds.imgRating) as ImageView).setImageResource(
                DrawableRes.rating5
            )

            // Russian plural form of the word chosen by the last one or two digits of the count
            val lastDigit = order.ratingCnt.toString().substring(order.ratingCnt.toString().length - 1)
                .toInt()
            // lastTwoDigits keeps the last two digits only for counts above 10. For example, 12 and 111 give
            // "оценок", 21 gives "оценка", 23 gives "оценки" and 25 gives "оценок".
            val lastTwoDigits = if (order.ratingCnt > 10) order.ratingCnt.toString().substring(
                order.ratingCnt.toString().length - 2
            ).toInt() else 0
            val text: String =
                if (lastTwoDigits >= 11 && lastTwoDigits <= 19) " оцен" + "ок"
                else if (lastDigit == 1) " оцен" + "ка"
                else if (lastDigit >= 2 && lastDigit <= 4) " оцен" + "ки"
                else " оцен" + "ок"
            (findViewCached(ViewIds.txtRatingCount) as TextView).text = order.ratingCnt.toString() + text
        } else {
            (findViewCached(ViewIds.txtRatingTitle) as TextView).visibility = View.GONE
            (findViewCached(ViewIds.imgRating) as ImageView).visibility = View.GONE
            (findViewCached(ViewIds.txtRatingCount) as TextView).visibility = View.GONE
        }
    }

    /**
     * Called once, from onCreate. With the day theme, the four fields use the alternate field
     * colour and the main layout uses the alternate panel colour. Otherwise the fields use the
     * default colour and the main layout keeps its own.
     */
    private fun applyBackgroundColors() {
        var backg = resources.getColor(ColorRes.fieldDefault)
        if (prefs.isDayTheme()) {
            backg = resources.getColor(ColorRes.fieldAlternate)
            (findViewCached(ViewIds.layoutMain) as LinearLayout).setBackgroundColor(
                resources.getColor(
                    ColorRes.panelAlternate
                )
            )
        }
        (findViewCached(ViewIds.txtClient) as TextView).setBackgroundColor(backg)
        (findViewCached(ViewIds.txtComments) as TextView).setBackgroundColor(backg)
        (findViewCached(ViewIds.layoutCost) as LinearLayout).setBackgroundColor(backg)
        (findViewCached(ViewIds.txtTo) as TextView).setBackgroundColor(backg)
    }

    /**
     * Order data is bound first, then the status bar, then the wait-time check.
     */
    private fun updateAll() {
        bindOrderInfo()
        statusBar.refresh()
        showWaitTimeDialog()
    }

    /**
     * Clearing the handler before re-posting leaves exactly one tick queued, whether the call came
     * from the loop or from orderListener. It also drops a listener-posted refresh that has not
     * yet run, since the update just made covers it. A listener-triggered call restarts the
     * one-second countdown.
     */
    private fun scheduleRefresh() {
        updateAll()
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ scheduleRefresh() }, 1000)
    }

    /**
     * Returns the cached view or falls back to findViewById, caching only a non-null result.
     */
    fun findViewCached(id: Int): View? {
        return viewCache[id] ?: run {
            val v = findViewById<View>(id)
            if (v != null) viewCache[id] = v
            v
        }
    }

    /**
     * In states 12 and 121 it returns to state 0. Otherwise it acts only for sub-states 0, 6 and
     * 7, and any other sub-state makes the click do nothing.
     */
    fun onClickBtnLeft(view: View) {
        val order = session.clientState.order
        if ((session.clientState.state == 12) || (session.clientState.state == 121)) {
            logger.info("CatchError 19 OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState)
            session.closeAllAndShowState(0, 0)
        } else if ((session.clientState.subState == 0) || (session.clientState.subState == 7) || (session.clientState.subState == 6)) {
            session.gpsMeter.setTariff(order.tariff)
            session.gpsMeter.tripNumber = order.idx
            session.gpsMeter.logoName = order.nameLogo
            // The meter gets tariff, order and logo and is reset before the state change is made.
            session.gpsMeter.reset()
            logger.info("CatchError 20 OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState)
            session.closeAllAndShowState(-2, 0)
        }
    }

    /**
     * Opens the meter menu screen with an explicit intent; this activity stays underneath.
     */
    fun onClickBtnMenu(view: View) {
        val myIntent = Intent();
        myIntent.setClass(baseContext, frmGpsMeterMenu::class.java);
        startActivity(myIntent);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.info("CatchError 26 OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState)

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.orderAccept)

        statusBar = ShiftStatusView(this)
        (findViewCached(ViewIds.layoutStatusBar) as LinearLayout).addView(statusBar)

        (findViewCached(ViewIds.btnLeft) as Button).setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(
                DrawableRes.backArrow
            ), null, null, null
        )
        (findViewCached(ViewIds.btnLeft) as Button).setOnClickListener { onClickBtnLeft(it) }
        (findViewCached(ViewIds.btnMenu) as Button).setOnClickListener { onClickBtnMenu(it) }

        // These reads must come before scheduleRefresh below, which replaces the texts with prefix
        // plus order value.
        strCommentsBeg = (findViewCached(ViewIds.txtComments) as TextView).text.toString()
        strFromBeg = (findViewCached(ViewIds.txtFrom) as TextView).text.toString()
        strToBeg = (findViewCached(ViewIds.txtTo) as TextView).text.toString()
        strCategoryBeg = (findViewCached(ViewIds.txtCategory) as TextView).text.toString()
        strClientBeg = (findViewCached(ViewIds.txtClient) as TextView).text.toString()
        strStatusBeg = (findViewCached(ViewIds.txtStatus) as TextView).text.toString()

        applyBackgroundColors()
        // The first refresh runs synchronously before the listener is registered, so the screen is
        // filled on creation.
        scheduleRefresh()
        session.clientState.listeners.add(orderListener)
    }

    /**
     * Removing the listener and all handler callbacks stops refreshes from touching this activity
     * after destruction. The dialog is dismissed because it was built against this activity.
     */
    override fun onDestroy() {
        logger.info("CatchError 28 OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState)
        super.onDestroy()
        (findViewCached(ViewIds.layoutStatusBar) as LinearLayout).removeView(statusBar)
        session.clientState.listeners.remove(orderListener)
        handler.removeCallbacksAndMessages(null)
        dialog?.dismiss()
    }

    /**
     * Home and back are consumed, so the screen cannot be left by keys. The left and menu buttons
     * are the way out.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)
    }

    /**
     * The battery receiver is registered in onStart and unregistered in onStop, so it is active
     * only while the screen is visible.
     */
    override fun onStart() {
        statusBar.registerBatteryReceiver(this)
        super.onStart()
    }

    override fun onStop() {
        logger.info("CatchError 27 OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState)
        statusBar.unregisterBatteryReceiver(this)
        super.onStop()
    }

    /**
     * Minutes and seconds truncate toward zero, and the sign comes from elapsedTime. For example,
     * 125000 gives "02:05 сек.", -125000 gives "-02:05 сек." and -30000 gives "-00:30 сек.". Any
     * magnitude of 60 minutes or more returns the over-an-hour text instead.
     */
    fun formatElapsed(elapsedTime: Long): String {
        val min = ((elapsedTime / 60000).toInt())
        val sec = (((elapsedTime - min * 60000) / 1000).toInt())
        if (abs(min) >= 60) return "Прошло больше часа"
        var sMin = abs(min).toString()
        var sSec = abs(sec).toString()
        if (sMin.length == 1) sMin = "0$sMin"
        if (sSec.length == 1) sSec = "0$sSec"
        return (if (elapsedTime >= 0) "$sMin:$sSec" else "-$sMin:$sSec") + " сек."
    }
}
