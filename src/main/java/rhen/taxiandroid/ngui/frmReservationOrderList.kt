/*
 * Shows the session's reservation orders in a list, refreshes them every five seconds while the
 * screen exists, and opens a detail screen when a row is tapped. onCreate builds the adapter and
 * calls reloadData(true), which starts the base class's background task; runTask fetches the
 * orders, and the result passed to onTaskResult goes through showOrders and then scheduleRefresh.
 * refreshHandler is the shared timer: every reload and every schedule first clears it, so at most
 * one delayed reload is pending. The adapter diffs each new list against the previous one by idx,
 * so rows update in place rather than being rebuilt.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import money.MoneyFormatter

import currency.Currency

import app.resources.BackgroundTaskActivity
import app.resources.ColorRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ViewIds

import app.settings.ServerClock

import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.TimeZone

import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord

class frmReservationOrderList : BackgroundTaskActivity() {
    /**
     * Tags the detail-screen launch in itemClick so onActivityResult can recognise its result.
     */
    private var requestCode: Int = 1
    /**
     * Bound to the main looper, so the delayed reload posted by scheduleRefresh runs on the UI
     * thread.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before the first reloadData, because showOrders calls setItems on it.
     */
    private lateinit var adapter: ReservationAdapter

    override fun runTask(): List<OrderRecord> = session.getReservationOrders()

    /**
     * The cast to a generic list cannot be checked at runtime; a wrong element type would only
     * fail later, when a row reads an item.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onTaskResult(result: Any?) {
        onOrdersLoaded(result as List<OrderRecord>)
    }

    /**
     * The next refresh is scheduled only after a load has delivered its list, so the timer never
     * queues a new load while one is still running.
     */
    protected fun onOrdersLoaded(result: List<OrderRecord>) {
        showOrders(result)
        scheduleRefresh()
    }

    private fun reloadData(showProgress: Boolean) {
        // Dropping the pending timed reload stops a manual reload, such as the one after returning
        // from the detail screen, from being followed by a second queued one.
        refreshHandler.removeCallbacksAndMessages(null)
        // onCreate and onActivityResult pass true, and the timed refresh passes false.
        startBackgroundTask(showProgress)
    }

    // Reloads the list again after five seconds
    private fun scheduleRefresh() {
        // Clearing first keeps a single pending reload even if a load finishes twice in quick
        // succession.
        refreshHandler.removeCallbacksAndMessages(null)
        refreshHandler.postDelayed({ reloadData(false) }, 5000)
    }

    private fun showOrders(orderList: List<OrderRecord>) {
        // With no orders the list becomes INVISIBLE, so it keeps its layout space; the empty text
        // becomes GONE when there are orders.
        if (orderList.isEmpty()) {
            (findViewCached(ViewIds.empty_text) as TextView).visibility = View.VISIBLE
            (findViewCached(ViewIds.list) as RecyclerView).visibility = View.INVISIBLE
        } else {
            (findViewCached(ViewIds.empty_text) as TextView).visibility = View.GONE
            (findViewCached(ViewIds.list) as RecyclerView).visibility = View.VISIBLE
        }

        // The adapter is updated even for an empty list, so the diff removes the rows that are
        // still shown.
        adapter.setItems(orderList)
    }

    private fun itemClick(orderRecord: OrderRecord) {
        // The chosen order is put in the session before launch; only the "freeorder" flag travels
        // in the Intent.
        session.setReservOrder(orderRecord)
        val predlag = Intent(this, frmReservOrderPredlag::class.java)
                .putExtra("freeorder", true)
        startActivityForResult(predlag, requestCode)
    }

    // Caches looked-up views by id
    var viewCache: MutableMap<Int?, View?> = LinkedHashMap()
    /**
     * Only found views are cached, so an id with no view is looked up again on every call.
     */
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * An inner class, so bind can reach the activity's session, prefs and resources directly.
     */
    private inner class ReservationAdapter(
            private val clickListener: (OrderRecord) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Starts empty, so the first setItems diff reports every order as an insertion.
         */
        private var items: List<OrderRecord> = ArrayList()

        fun setItems(value: List<OrderRecord>) {
            // The diff runs against the old list before it is replaced. For example, old [idx 1,
            // idx 2] and new [idx 2, idx 3] gives one removal and one insertion, and idx 2 is
            // rebound only if its record no longer equals the old one.
            val diffCallback = ItemDiffCallback(items, value)
            val diffResult = DiffUtil.calculateDiff(diffCallback)
            // items must hold the new list before dispatchUpdatesTo, because the rebinds it
            // triggers read from items.
            items = value
            diffResult.dispatchUpdatesTo(this)
        }

        fun getItem(index: Int): OrderRecord = items[index]

        override fun getItemCount(): Int = items.size

        override fun getItemId(position: Int): Long = items[position].idx.toLong()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself; the layout's
            // root must be a LinearLayout or the cast throws.
            val view = LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.reservitem, parent, false) as LinearLayout
            return ReservationViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only one holder type is created, so this check always passes for holders from
            // onCreateViewHolder.
            if (holder is ReservationViewHolder) {
                holder.bind(getItem(position))
            }
        }

        private inner class ReservationViewHolder(
                private val container: ViewGroup
        ) : RecyclerView.ViewHolder(container) {
            fun bind(or: OrderRecord) {
                // Stays empty unless the order has a scheduled time (predvar), so from is shown
                // without a prefix.
                var date = ""
                (container!!.findViewById(ViewIds.i2) as TextView).text = or.phoneCat
                // Ratings 1 to 5 each pick their own icon; zero or below hides the icon but keeps
                // its space.
                if (or.rating > 0) {
                    (container!!.findViewById(ViewIds.i_img) as ImageView).visibility = View.VISIBLE
                    if (or.rating == 1) {
                        (container!!.findViewById(ViewIds.i_img) as ImageView).setImageResource(DrawableRes.predrez1)
                    }
                    if (or.rating == 2) {
                        (container!!.findViewById(ViewIds.i_img) as ImageView).setImageResource(DrawableRes.predrez2)
                    }
                    if (or.rating == 3) {
                        (container!!.findViewById(ViewIds.i_img) as ImageView).setImageResource(DrawableRes.predrez3)
                    }
                    if (or.rating == 4) {
                        (container!!.findViewById(ViewIds.i_img) as ImageView).setImageResource(DrawableRes.predrez4)
                    }
                    if (or.rating == 5) {
                        (container!!.findViewById(ViewIds.i_img) as ImageView).setImageResource(DrawableRes.predrez5)
                    }
                } else
                    (container!!.findViewById(ViewIds.i_img) as ImageView).visibility = View.INVISIBLE
                // The theme picks the default row colour, and a taken reservation overrides it;
                // the chosen colour is applied to the cost field and to every part of the row.
                var color: Int = ColorRes.clr_decmsg
                if (prefs.isDayTheme())
                    color = ColorRes.clr_cyan_600
                if (or.takenreserve){
                    color=ColorRes.clr_msg5
                    if (prefs.isDayTheme())
                        color=ColorRes.clr_msg5_light
                }
                val orderCost = or.orderCostRecord
                // compareTo ignores scale, so a cost of 0.00 counts as zero and is hidden just
                // like 0.
                if (session.prefs.isShowCost() &&
                        orderCost.orderCostType !== OrderCostType.UNKNOWN &&
                        orderCost.cost.compareTo(BigDecimal.ZERO) > 0) {
                    val currency = Currency.fromCode(session.prefs.getCurrencyCode())
                    val moneyFormatter = MoneyFormatter(currency)
                    (container!!.findViewById(ViewIds.money) as TextView).visibility = View.VISIBLE
                    var formatted = moneyFormatter.formatter().format(orderCost.cost)
                    // Only approximate costs get the type's sign in front of the formatted amount;
                    // exact costs are shown as they are.
                    if (orderCost.orderCostType === OrderCostType.APPROXIMATE) {
                        formatted = orderCost.orderCostType.sign + formatted
                    }
                    (container!!.findViewById(ViewIds.money) as TextView).text = formatted
                    (container!!.findViewById(ViewIds.money) as TextView).setBackgroundColor(resources.getColor(color))
                    (container!!.findViewById(ViewIds.money) as TextView).setTextColor(
                            resources.getColor(
                                    if (prefs.isDayTheme())
                                        ColorRes.clr_blue_A700
                                    else
                                        ColorRes.clr_yellow
                            )
                    )
                } else
                    (container!!.findViewById(ViewIds.money) as TextView).visibility = View.GONE

                (container!!.findViewById(ViewIds.i2) as TextView).setBackgroundColor(resources.getColor(color))
                (container!!.findViewById(ViewIds.i3) as TextView).setBackgroundColor(resources.getColor(color))
                (container!!.findViewById(ViewIds.i4) as TextView).setBackgroundColor(resources.getColor(color))
                (container!!.findViewById(ViewIds.i_img) as ImageView).setBackgroundColor(resources.getColor(color))
                (container!!.findViewById(ViewIds.item) as LinearLayout).setBackgroundColor(resources.getColor(color))

                // Orders due today show "(hour:minute)", and other days also show day, month and
                // two-digit year. Calendar.MONTH counts from 0, so January's 0 is shown as 1, and
                // YEAR minus 2000 turns a year in the 2000s into its last two digits.
                if (or.predvar) {
                    val cal = Calendar.getInstance()
                    // The Calendar fields below are read in the zone built from the offset
                    // setting; for example, an offset of 3 gives "GMT+3" and -3 gives "GMT-3".
                    cal.setTimeZone(TimeZone.getTimeZone("GMT%+d".format(prefs.getTimeZoneOffset())))
                    cal.setTime(or.finishOrderTime)
                    // The "today" test compares the order's day, month and year with
                    // ServerClock.now(), not with the device clock.
                    if (or.finishOrderTime.getDate() == ServerClock.now().getDate() &&
                            or.finishOrderTime.getMonth() == ServerClock.now().getMonth() &&
                            or.finishOrderTime.getYear() == ServerClock.now().getYear()
                    ) {
                        date = "(" + OrderRecord.normalize(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
                                OrderRecord.normalize(cal.get(Calendar.MINUTE)) + ")"
                    } else {
                        date = "(" + OrderRecord.normalize(cal.get(Calendar.DAY_OF_MONTH)) +
                                "." + OrderRecord.normalize(cal.get(Calendar.MONTH) + 1) +
                                "." + OrderRecord.normalize(cal.get(Calendar.YEAR) - 2000) +
                                " " + OrderRecord.normalize(cal.get(Calendar.HOUR_OF_DAY)) +
                                ":" + OrderRecord.normalize(cal.get(Calendar.MINUTE)) + ")"
                    }
                }

                (container!!.findViewById(ViewIds.i3) as TextView).text = date + or.from
                (container!!.findViewById(ViewIds.i4) as TextView).text = "-> " + or.to

                val item = container.findViewById(ViewIds.item_click_area) as LinearLayout
                // The listener captures the record bound at this moment; when a recycled holder is
                // rebound, its listener is replaced.
                item.setOnClickListener { clickListener(or) }

            }

        }

        /**
         * Rows are treated as the same order when idx matches, and as unchanged only when the
         * whole records are equal.
         */
        private inner class ItemDiffCallback(
                private val oldItems: List<OrderRecord>,
                private val newItems: List<OrderRecord>
        ) : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldItems.size

            override fun getNewListSize(): Int = newItems.size

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition] == newItems[newItemPosition]
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition].idx == newItems[newItemPosition].idx
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature has to be requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.reservlist)
        (findViewCached(ViewIds.title) as TextView).text = "Предварительные заказы"
        // prefs has to be set before the theme check just below and before any row is bound.
        prefs = (getApplicationContext() as TaxiApplication).prefs
        (findViewCached(ViewIds.list) as RecyclerView).setBackgroundColor(
            resources.getColor(
                if (prefs.isDayTheme())
                    ColorRes.clr_grey
                else
                    ColorRes.clr_dark
            )
        )
        // Rows report taps through itemClick, which stores the order and opens the detail screen.
        adapter = ReservationAdapter(::itemClick)
        val recyclerView = findViewCached(ViewIds.list) as RecyclerView
        recyclerView.setAdapter(adapter)
        reloadData(true)
    }

    /**
     * Closes the list without setting a result.
     */
    fun onClickBtnCansel(v: View) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the queued reload so no load starts after the activity is destroyed.
        refreshHandler.removeCallbacksAndMessages(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the detail screen launched by itemClick reloads the list, with
        // progress shown.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            reloadData(true)
        }
    }
}
