/*
 * Shows a list of orders in a RecyclerView, either free orders for one stoyan or for all of them
 * (index -1), or history orders, and reloads it five seconds after each load. refresh starts the
 * inherited background task; its runTask gets the list from getOrders, and onTaskResult passes it
 * to onOrdersLoaded. onOrdersLoaded calls showOrders and then scheduleRefresh, which posts the
 * next refresh on a main-looper handler, so loading repeats while results keep arriving. In the
 * all-stoyan free list, each refresh after the first compares the new list with the adapter's
 * current items and plays a sound if any order is new. Tapping a row stores the order in the
 * session and opens the offer screen or the history screen.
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

import app.resources.BackgroundTaskActivity
import app.resources.ColorRes
import app.resources.DrawableRes
import app.R
import app.settings.SoundPlayer

import currency.Currency
import money.MoneyFormatter

import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.ArrayList

import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord

internal class frmFreeOrderList : BackgroundTaskActivity() {
    /**
     * Filled by findView and keyed by view id, so each id is looked up with findViewById only
     * until it is found.
     */
    private val views: MutableMap<Int, View> = mutableMapOf()

    /**
     * Every refresh, every scheduling and onDestroy first remove all its callbacks, so at most one
     * delayed refresh is queued at a time.
     */
    private val refreshHandler: Handler = Handler(Looper.getMainLooper())
    private lateinit var soundPlayer: SoundPlayer
    // Set after the first load, so that only later refreshes can signal new orders
    private var refreshPending: Boolean = false
    /**
     * Comes from the "stoyanidx" extra, and getInt returns 0 if the extra is missing; -1 selects
     * free orders of all stoyans and is the only value for which new-order sounds play.
     */
    private var stoyanIndex = 0
    private lateinit var stoyanname: String
    /**
     * True lists free orders and false lists history orders; it also controls rating icons and
     * what a tap opens.
     */
    private var freeListMode = false
    private lateinit var adapter: ItemAdapter

    /**
     * Dropping the queued delayed refresh first stops a second load from starting while this one
     * runs.
     */
    private fun refresh(showProgress: Boolean) {
        refreshHandler.removeCallbacksAndMessages(null)
        startBackgroundTask(showProgress)
    }

    /**
     * Runs after each result is shown, so refreshPending is false only while the first result is
     * handled, and that first list never plays a sound.
     */
    private fun scheduleRefresh() {
        refreshPending = true
        refreshHandler.removeCallbacksAndMessages(null)
        refreshHandler.postDelayed({
            refresh(false)
        }, 5_000)
    }

    /**
     * The adapter and the extras are set before refresh(true), because getOrders reads the extras
     * and every result ends in adapter.setItems.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.orderlistlayout)

        val orderListView = findView(R.id.recviewMainOrderListView) as RecyclerView
        orderListView.setBackgroundColor(
            resources.getColor(if (!prefs.isDayTheme()) ColorRes.listBackgroundDark else ColorRes.listBackground)
        )

        adapter = ItemAdapter(::itemClick)
        orderListView.adapter = adapter

        // The !! throws if the activity is started without extras.
        val extras = intent.extras!!
        stoyanIndex = extras.getInt("stoyanidx")
        stoyanname = extras.getString("stoyanname") ?: ""
        freeListMode = extras.getBoolean("freelist")

        val stoyanNameLabel = findView(R.id.StoyanNameFreeList) as TextView
        stoyanNameLabel.text = stoyanname

        soundPlayer = TaxiApplication.instance.soundPlayer
        session.freeListTracker().onListOpened()

        refresh(true)
    }

    /**
     * Removes the queued refresh so that no reload is posted for a destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        refreshHandler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        soundPlayer.setCurrentIndex(-1)
        soundPlayer.setEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // While this screen is visible, the sound player is pointed at this stoyan and disabled;
        // onPause resets the index to -1 and enables it again.
        soundPlayer.setCurrentIndex(stoyanIndex)
        soundPlayer.setEnabled(false)
    }

    /**
     * The returned list is the value that onTaskResult casts back to List<OrderRecord>.
     */
    override fun runTask(): List<OrderRecord> = getOrders()

    /**
     * The unchecked cast holds only because runTask returns List<OrderRecord>.
     */
    override fun onTaskResult(result: Any?) {
        @Suppress("UNCHECKED_CAST")
        onOrdersLoaded(result as List<OrderRecord>)
    }

    // Cached view lookup; views that are not found are not cached
    private fun findView(id: Int): View? =
        views[id] ?: findViewById<View>(id)?.also { views[id] = it }

    /**
     * In free-list mode, both branches pass stoyanIndex, -1 included, on to getFreeOrders.
     */
    fun getOrders(): List<OrderRecord> {
        return if (freeListMode) {
            if (stoyanIndex == -1) {
                session.getFreeOrders(-1)
            } else {
                session.getFreeOrders(stoyanIndex)
            }
        } else {
            session.getHistoryOrders()
        }
    }

    private fun onOrdersLoaded(result: List<OrderRecord>) {
        showOrders(result)
        scheduleRefresh()
    }

    /**
     * An empty result shows the no-orders text and hides the list with INVISIBLE; a non-empty
     * result removes the text with GONE.
     */
    private fun showOrders(orders: List<OrderRecord>) {
        if (orders.isEmpty()) {
            (findView(R.id.txtMainZakazovNetFreeList) as TextView).visibility = View.VISIBLE
            (findView(R.id.recviewMainOrderListView) as RecyclerView).visibility = View.INVISIBLE
        } else {
            (findView(R.id.txtMainZakazovNetFreeList) as TextView).visibility = View.GONE
            (findView(R.id.recviewMainOrderListView) as RecyclerView).visibility = View.VISIBLE
        }

        // This must run before setItems, because notifyNewOrders finds new orders by comparing
        // against the items the adapter still holds.
        if (refreshPending) {
            notifyNewOrders(orders)
        }

        adapter.setItems(orders)
    }

    // Plays a sound when the list holds orders that were not shown before
    private fun notifyNewOrders(orders: List<OrderRecord>) {
        // Example: if the adapter shows idx 10 and 11 and the new list has 11 and 12, only 12 is
        // left after the removal, so the sound plays if the free-order sound preference is on; an
        // unchanged or shorter list plays nothing.
        if (freeListMode && stoyanIndex == -1) {
            val notificationOrders = orders.toMutableList()
            notificationOrders.removeAll { o -> adapter.getItems().any { it.idx == o.idx } }

            if (notificationOrders.isNotEmpty() && prefs.getSoundFreeOrder()) {
                TaxiApplication.instance.soundPlayer.playFree()
            }
        }
    }

    /**
     * A free order opens frmOrderPredlag with "freeorder" set to true and is then reported to the
     * free-list tracker; a history order only opens frmOrderHistory.
     */
    private fun itemClick(orderRecord: OrderRecord) {
        if (freeListMode) {
            session.setFreeOrder(orderRecord)
            val intent = Intent(this@frmFreeOrderList, frmOrderPredlag::class.java)
            intent.putExtra("freeorder", true)
            startActivity(intent)
            session.freeListTracker().onOrderOpened()
        } else {
            session.setHistoryOrder(orderRecord)
            startActivity(Intent(this@frmFreeOrderList, frmOrderHistory::class.java))
        }
    }

    fun onClickBtnCansel(view: View) {
        finish()
    }

    /**
     * Holds the list currently shown, which notifyNewOrders also reads; setItems is the only
     * method that replaces it.
     */
    private inner class ItemAdapter(
        private val clickItem: (OrderRecord) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<OrderRecord> = ArrayList()

        override fun getItemCount(): Int = items.size

        fun getItem(position: Int): OrderRecord = items[position]

        fun getItems(): List<OrderRecord> = items

        /**
         * The diff is computed against the old list before it is replaced, and items must hold the
         * new list before dispatch so rebound rows read it. Example: old [1,2] and new [2,3] by
         * idx give a removal of 1 and an insertion of 3, and 2 is rebound only if its contents
         * differ.
         */
        fun setItems(newItems: List<OrderRecord>) {
            val diffResult = DiffUtil.calculateDiff(DiffCallback(items, newItems))
            items = newItems
            diffResult.dispatchUpdatesTo(this)
        }

        /**
         * Uses the order's idx as the row id.
         */
        override fun getItemId(position: Int): Long = items[position].idx.toLong()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = LayoutInflater.from(parent.context)
                .inflate(R.layout.listview_row, parent, false) as LinearLayout
            return ViewHolder(layout)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // A holder that is not this adapter's ViewHolder is left unbound.
            val viewHolder = holder as? ViewHolder ?: return
            viewHolder.bind(getItem(position))
        }

        private inner class ViewHolder(
            private val layout: ViewGroup
        ) : RecyclerView.ViewHolder(layout) {

            private fun dispatchClick(or: OrderRecord, v: View) {
                clickItem.invoke(or)
            }

            /**
             * Sets every view on each call, including the hidden or GONE states, so a recycled row
             * keeps nothing from the order it showed before.
             */
            fun bind(or: OrderRecord) {
                itemView.findViewById<TextView>(R.id.listviewphonenumberinfo).text = or.phoneCat
                // The icon appears only in free-list mode with a positive rating, and ratings 1 to
                // 5 each choose their own image.
                if (freeListMode && or.rating > 0) {
                    itemView.findViewById<ImageView>(R.id.imagePP1).visibility = View.VISIBLE

                    if (or.rating == 1) {
                        itemView.findViewById<ImageView>(R.id.imagePP1)
                            .setImageResource(DrawableRes.rating1)
                    }
                    if (or.rating == 2) {
                        itemView.findViewById<ImageView>(R.id.imagePP1)
                            .setImageResource(DrawableRes.rating2)
                    }
                    if (or.rating == 3) {
                        itemView.findViewById<ImageView>(R.id.imagePP1)
                            .setImageResource(DrawableRes.rating3)
                    }
                    if (or.rating == 4) {
                        itemView.findViewById<ImageView>(R.id.imagePP1)
                            .setImageResource(DrawableRes.rating4)
                    }
                    if (or.rating == 5) {
                        itemView.findViewById<ImageView>(R.id.imagePP1)
                            .setImageResource(DrawableRes.rating5)
                    }
                } else {
                    itemView.findViewById<ImageView>(R.id.imagePP1).visibility = View.INVISIBLE
                }

                // The distance is divided by 1000 and shown with at most one decimal before "км.",
                // so 1530 becomes "1.5км. " and 2000 becomes "2км. " followed by the pickup text.
                if (or.distance > 0 && session.prefs.isShowDistance()) {
                    itemView.findViewById<TextView>(R.id.lv_OdAddSect).text =
                        DecimalFormat("#.#").format(or.distance / 1000f) + "км. " + or.from
                } else {
                    itemView.findViewById<TextView>(R.id.lv_OdAddSect).text = or.from
                }

                itemView.findViewById<TextView>(R.id.lv_DoAddSect).text = "-> " + or.to

                var costColor = ColorRes.rowBackground
                if (!prefs.isDayTheme()) costColor = ColorRes.rowBackgroundDark

                itemView.findViewById<TextView>(R.id.listviewphonenumberinfo)
                    .setBackgroundColor(resources.getColor(costColor))
                itemView.findViewById<TextView>(R.id.lv_OdAddSect)
                    .setBackgroundColor(resources.getColor(costColor))
                itemView.findViewById<TextView>(R.id.lv_DoAddSect)
                    .setBackgroundColor(resources.getColor(costColor))
                itemView.findViewById<ImageView>(R.id.imagePP1)
                    .setBackgroundColor(resources.getColor(costColor))
                itemView.findViewById<LinearLayout>(R.id.llCenterLine)
                    .setBackgroundColor(resources.getColor(costColor))
                // The listener is replaced on each bind, so a tap always reports the order
                // currently bound to this row.
                itemView.findViewById<LinearLayout>(R.id.listviewrow).setOnClickListener { v ->
                    dispatchClick(or, v)
                }

                // Cost is shown only when the preference is on, the cost type is known and the
                // cost is above zero; an APPROXIMATE cost gets its type's sign as a prefix, and
                // otherwise the field is GONE.
                if (session.prefs.isShowCost() &&
                    or.orderCostRecord.orderCostType != OrderCostType.UNKNOWN &&
                    or.orderCostRecord.cost > BigDecimal.ZERO
                ) {
                    val currency = Currency.fromCode(session.prefs.getCurrencyCode())
                    val costText = MoneyFormatter(currency).formatter().format(or.orderCostRecord.cost)
                    val formattedCost =
                        if (or.orderCostRecord.orderCostType == OrderCostType.APPROXIMATE) {
                            "${or.orderCostRecord.orderCostType.sign}$costText"
                        } else {
                            costText
                        }
                    itemView.findViewById<TextView>(R.id.txtFreeOrderCost).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.txtFreeOrderCost).text = formattedCost
                    itemView.findViewById<TextView>(R.id.txtFreeOrderCost)
                        .setBackgroundColor(resources.getColor(costColor))
                    itemView.findViewById<TextView>(R.id.txtFreeOrderCost)
                        .setTextColor(
                            resources.getColor(
                                if (!prefs.isDayTheme()) ColorRes.costTextDark else ColorRes.costText
                            )
                        )
                } else {
                    itemView.findViewById<TextView>(R.id.txtFreeOrderCost).visibility = View.GONE
                }
            }
        }

        /**
         * Rows are matched by idx, and a matched row is redrawn only when OrderRecord's equals
         * reports a change.
         */
        private inner class DiffCallback(
            private val oldList: List<OrderRecord>,
            private val newList: List<OrderRecord>
        ) : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldList.size

            override fun getNewListSize(): Int = newList.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldList[oldItemPosition].idx == newList[newItemPosition].idx

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldList[oldItemPosition] == newList[newItemPosition]
        }
    }

    companion object
}
