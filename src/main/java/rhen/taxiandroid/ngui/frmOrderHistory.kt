/*
 * Shows a read-only view of session.historyOrder: each field is appended to its label text from
 * the layout, and the rating views are hidden. A java.util.Timer ticks every second. Each tick
 * posts to the timer view a countdown running from the order's finish time plus its waiting
 * minutes down to the server clock's current time. Home and back keys are consumed, so the cancel
 * button is the way to close the screen. onDestroy cancels the timer.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.sql.Time
import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

import rhen.taxiandroid.protocol.OrderRecord

import app.resources.LayoutRes
import app.resources.ViewIds
import app.resources.ColorRes
import app.settings.ServerClock

class frmOrderHistory : BaseActivity() {

    var viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Created in onCreate and cancelled in onDestroy, which ends its background thread.
     */
    private var timer: Timer? = null
    /**
     * Holds the remaining milliseconds of the countdown, not a clock time. It is recreated as zero
     * in onCreate and reused on every tick.
     */
    private lateinit var time: Time

    private fun applyBackgroundColors() {
        var backg = resources.getColor(ColorRes.fieldDefault)
        if (prefs.isDayTheme()) {
            backg = resources.getColor(ColorRes.fieldAlternate)
            (findViewCached(ViewIds.layoutMain) as LinearLayout).setBackgroundColor(resources.getColor(ColorRes.panelAlternate))
        }
        (findViewCached(ViewIds.txtClient) as TextView).setBackgroundColor(backg)
        (findViewCached(ViewIds.txtComments) as TextView).setBackgroundColor(backg)
        (findViewCached(ViewIds.txtTo) as TextView).setBackgroundColor(backg)
    }

    /**
     * Appends to whatever text the views hold, so it relies on a freshly inflated layout whose
     * text is only the label. A second call would append the values again.
     */
    private fun fillOrderInfo(_orderRec: OrderRecord) {
        (findViewCached(ViewIds.txtComments) as TextView).text = (findViewCached(ViewIds.txtComments) as TextView).text.toString() + _orderRec.comment
        (findViewCached(ViewIds.txtFrom) as TextView).text = (findViewCached(ViewIds.txtFrom) as TextView).text.toString() + _orderRec.from
        (findViewCached(ViewIds.txtTo) as TextView).text = (findViewCached(ViewIds.txtTo) as TextView).text.toString() + _orderRec.to
        (findViewCached(ViewIds.txtCategory) as TextView).text = (findViewCached(ViewIds.txtCategory) as TextView).text.toString() + _orderRec.phoneCat
        (findViewCached(ViewIds.txtClient) as TextView).text = (findViewCached(ViewIds.txtClient) as TextView).text.toString() + _orderRec.fio
        (findViewCached(ViewIds.txtStatus) as TextView).text = (findViewCached(ViewIds.txtStatus) as TextView).text.toString() + _orderRec.statusComplete

        (findViewCached(ViewIds.txtRatingTitle) as TextView).visibility = View.GONE
        (findViewCached(ViewIds.imgRating) as ImageView).visibility = View.GONE
        (findViewCached(ViewIds.txtRatingCount) as TextView).visibility = View.GONE
    }

    /**
     * Same cache rule as the order-acceptance screen: only non-null lookups are stored.
     */
    fun findViewCached(id: Int): View? {
        return viewCache[id] ?: run {
            val v = findViewById<View>(id)
            if (v != null) viewCache[id] = v
            v
        }
    }

    /**
     * Closes the screen; with the back key consumed, this is how it is dismissed.
     */
    fun onClickBtnCansel(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.orderHistory)

        time = Time(0L)

        applyBackgroundColors()

        val orderRec = session.historyOrder
        fillOrderInfo(orderRec)

        // TimerTask runs on the timer's own thread, so every view change is posted to the TextView
        // to run on the UI thread. The first run has no delay.
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    (findViewCached(ViewIds.txtTimer) as TextView).post {
                        // Remaining time is finish time plus waiting minutes minus now. For
                        // example, with waiting 5 and the order finished 2 minutes ago, it is
                        // 180000 and shows "03:00 сек.". After the deadline it turns negative.
                        time.time = orderRec.finishOrderTime.time + orderRec.waiting * 60000 - ServerClock.now().time
                        (findViewCached(ViewIds.txtTimer) as TextView).text = "Таймер: " + formatElapsed(time.time)
                    }
                }
            }, 0, 1000)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)
    }

    /**
     * Same formatting as on the order-acceptance screen. For example, 61000 gives "01:01 сек." and
     * 3600000 gives the over-an-hour text.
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
