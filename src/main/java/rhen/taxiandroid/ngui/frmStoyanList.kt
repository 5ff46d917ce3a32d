/*
 * Shows the session's stoyan records as a grid that fills most of the screen, with a shift status
 * panel and a debt panel above it. onCreate requests stoyans from the session and builds the grid.
 * A Timer then re-reads the session state and records every 500 ms and posts the refresh to the
 * grid's UI thread. onDestroy must cancel that timer. Tapping a cell opens either the free order
 * list or the stoyan menu, and the alarm button opens a confirmation screen whose result sends the
 * alarm message.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.Toast
import app.resources.ColorRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ShiftStatusView
import app.resources.NpdDebtView
import app.resources.ViewIds
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import events.StoyanEventListener
import rhen.taxiandroid.protocol.PacketStoyanFullResponse
import rhen.taxiandroid.protocol.StoyanRecord
import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask

class frmStoyanList : BaseActivity(), StoyanEventListener {
    private val statusPanel by lazy { ShiftStatusView(this) }
    private val debtView by lazy { NpdDebtView(this) }
    private lateinit var displayMetrics: DisplayMetrics
    private lateinit var gridAdapter: StoyanGridAdapter
    private var refreshTimer: Timer? = null

    private val logger: Logger = LoggerFactory.getLogger(frmStoyanList::class.java)

    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Returns a view by id and caches it on the first successful lookup. If findViewById returns
     * null, the non-local return exits before getOrPut stores anything, so a missing view is never
     * cached and is looked up again on the next call.
     */
    fun findCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            findViewById<View>(id) ?: return null
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickBtnMenu(v: View) {
        val intent = Intent(v.context, frmMainMenu::class.java)
        startActivity(intent)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(LayoutRes.stoyanList)

        (findCachedView(ViewIds.statusContainer) as LinearLayout).addView(statusPanel)
        setupDebtView()
        displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // The breaking news flag is set before anything is launched, so this block runs only while
        // the flag is still false. If both conditions below hold, two news screens are started,
        // one with showtype 2 and one with showtype 5.
        if (!prefs.isBreakingNewsFlag()) {
            prefs.setBreakingNewsFlag(true)
            // An id of -1 means there is no news item to show.
            if (!prefs.isBreakingNewsViewed(prefs.getNewsId()) && prefs.getNewsId() != -1) {
                val newsIntent = Intent(this, frmNews::class.java).putExtra("showtype", 2)
                startActivity(newsIntent)
            }
            if (prefs.isShowFeatures()) {
                val newsIntent = Intent(this, frmNews::class.java).putExtra("showtype", 5)
                startActivity(newsIntent)
            }
        }
        // setupGrid runs after this request and reads whatever records the session holds at that
        // moment. Later data arrives through the refresh timer.
        session.requestStoyans()
        setupGrid()
    }

    override fun onStart() {
        // The registration here is paired with the unregistration in onStop, so the receiver is
        // only active while the screen is visible.
        statusPanel.registerBatteryReceiver(this)
        super.onStart()
    }
    
    override fun onStop() {
        statusPanel.unregisterBatteryReceiver(this)
        super.onStop()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        (findCachedView(ViewIds.statusContainer) as LinearLayout).removeView(statusPanel)
        // Without this cancel, the timer thread would keep posting refreshes to a destroyed
        // activity.
        refreshTimer?.cancel()
    }

    private fun setupGrid() {
        val columnsCount: Int = prefs.getColumnCount()
        val gridView = findCachedView(ViewIds.stoyanGrid) as GridView
        val response = session.getStateStorage()
        val layoutParams = gridView.layoutParams
        // The grid height must be set before setRecords is called, because the adapter derives the
        // cell height from these layout params. For example, a 1920 px screen gives (1920 × 0.72)
        // = 1382 px.
        layoutParams.height = (displayMetrics.heightPixels.toDouble() * 0.72).toInt()
        layoutParams.width = displayMetrics.widthPixels
        findCachedView(ViewIds.stoyanGrid)!!.layoutParams = layoutParams
        gridView.numColumns = columnsCount
        gridAdapter = StoyanGridAdapter(columnsCount)
        gridAdapter.setResponse(response)
        gridAdapter.setRecords(session.getStoyanRecords())
        gridView.adapter = gridAdapter

        (findCachedView(ViewIds.stoyanGrid) as GridView).onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val item: StoyanRecord = gridAdapter.getItem(position) as StoyanRecord
            // A record with idx -1 stands for the free order list rather than a real stoyan.
            if (item.idx == -1) {
                openFreeOrderList(item)
            } else {
                // The "checked" extra is true only when the driver is checked in and the current
                // stoyan id equals this cell's idx.
                startActivity(
                    Intent(this@frmStoyanList, frmStoyanMenu::class.java)
                        .putExtra("stoyanidx", item.idx)
                        .putExtra("stoyanname", item.name)
                        .putExtra("checked", session.getStateStorage().isCheckedOnStoyan() && session.getStateStorage().getCurrentStoyanId() == item.idx)
                        .putExtra("checkedfinish", item.isFinishRayon))
            }
        }
        // Refresh the grid twice a second on the UI thread
        refreshTimer = Timer()
        // The TimerTask runs on the Timer's own thread. It only posts work to the view, so all
        // adapter and panel updates happen on the UI thread. It starts with zero delay and repeats
        // every 500 ms.
        refreshTimer!!.schedule(object : TimerTask() {
            override fun run() {
                findCachedView(ViewIds.stoyanGrid)!!.post {
                    gridAdapter.setResponse(session.getStateStorage())
                    gridAdapter.setRecords(session.getStoyanRecords())
                    gridAdapter.notifyDataSetChanged()
                    statusPanel.refresh()
                }
            }
        }, 0, 500)
    }

    override fun onResume() {
        super.onResume()
        TaxiApplication.instance.soundPlayer.setEnabled(true)
    }

    // The back key is swallowed on this screen
    public override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickBtnAlarm(v: View) {
        val alarmIntent = Intent(this, frmConfirmation::class.java)
            .putExtra("namebutton", "ТРЕВОГА")
            .putExtra("text", "ВЫ УВЕРЕНЫ ?")
            .putExtra("iconid", DrawableRes.alarm)
            .putExtra("visiblebtn", true)
        // Request code 1 is matched in onActivityResult to send the alarm.
        startActivityForResult(alarmIntent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // The alarm is activated only when sendMessageToServer reports success. A
                // cancelled confirmation or a failed send leaves it inactive.
                1 -> if (session.sendMessageToServer(-2, "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!")) {
                    session.getAlarm().activate()
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    override fun onEvent(o: StoyanRecord) {
        Toast.makeText(this, "addEventListener !!!!!!!!!!!!", 4000).show()
    }

    /**
     * Sizes each cell from the screen width and the grid height. It reads records and response
     * from lateinit fields, so setResponse and setRecords must both be called before the adapter
     * is attached, as setupGrid does.
     */
    inner class StoyanGridAdapter(private val columns: Int) : BaseAdapter() {
        private lateinit var records: List<StoyanRecord>
        private lateinit var response: PacketStoyanFullResponse
        /**
         * The row count is read from prefs once, when the adapter is built. A later change to the
         * preference does not affect this adapter.
         */
        private val cellUnit: Int = prefs.getRowCount()
        private var cellWidth: Int = 0
        private var cellHeight: Int = 0

        fun setResponse(r: PacketStoyanFullResponse) {
            response = r
        }

        fun setRecords(r: List<StoyanRecord>) {
            records = r
            cellWidth = displayMetrics.widthPixels / columns
            cellWidth = displayMetrics.widthPixels / columns
            // Each cell gets an equal share of the grid height minus one pixel. For example, 1382
            // px with 5 rows gives 1382 / 5 − 1 = 275 px, and a 1080 px width with 3 columns gives
            // 360 px per cell.
            cellHeight = (findCachedView(ViewIds.stoyanGrid)!!.layoutParams.height / cellUnit) - 1
        }

        override fun getCount(): Int {
            return records.size
        }

        override fun getItem(position: Int): StoyanRecord {
            return records[position]
        }

        override fun getItemId(position: Int): Long {
            // Every item reports id 0, so item ids cannot tell records apart.
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val record = records[position]

            // Cell size is applied only when a cell is inflated. A recycled convertView keeps the
            // size it was given when it was created.
            val cellView = convertView ?: layoutInflater.inflate(LayoutRes.stoyangrid, parent, false).apply {
                layoutParams = AbsListView.LayoutParams(cellWidth, cellHeight)
            }

            // Each call re-binds the record and response to the StoyanBox, so recycled cells show
            // the current data.
            val box = (cellView.findViewById<View>(ViewIds.stoyanBox) as StoyanBox).apply {
                bind(record, response, prefs)
                updateView()
            }

            // The highlight colour is applied only when the session state is not 3 and the
            // highlight preference is on.
            if (session.getState() != 3 && prefs.isStoyanHighlight()) {
                box.setBackgroundColor(resources.getColor(ColorRes.stoyanHighlight))
            }
            return cellView
        }
    }

    private fun openFreeOrderList(record: StoyanRecord) {
        logger.debug("getSession().getPrefs().getShowFreeOrder_strict()= " + session.prefs.isShowFreeOrderStrict())
        // In strict mode, the list opens only when GPS is enabled and the driver is checked in at
        // a stoyan. Otherwise a dialog is shown and the method returns early. In non-strict mode,
        // it opens directly.
        if (session.prefs.isShowFreeOrderStrict()) {
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            logger.debug("manager.isProviderEnabled( LocationManager.GPS_PROVIDER )= " + manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            logger.debug("getSession().getStateStorage().isCheckedOnStoyan()= " + session.getStateStorage().isCheckedOnStoyan())
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !session.getStateStorage().isCheckedOnStoyan()) {
                AlertDialog.Builder(this)
                    .setMessage("Для просмотра свободных заказов водитель должен быть отмечен на стоянке и должен быть включен GPS")
                    .setCancelable(true)
                    .setNegativeButton("Закрыть", null)
                    .show()
                return
            }
        }
        startActivity(
            Intent(this@frmStoyanList, frmFreeOrderList::class.java)
                .putExtra("stoyanidx", record.idx)
                .putExtra("stoyanname", record.name)
                .putExtra("freelist", true))
    }

    private fun setupDebtView() {
        (findCachedView(ViewIds.statusContainer) as LinearLayout).addView(debtView)
        // The panel is added in every case but stays visible only when debt info exists and at
        // least one amount is positive. For example, a debt of 0 with an unpaid amount of 150
        // shows it, while both at 0 or missing info hide it.
        prefs.getNpdDebtInfo()?.let { debt ->
            if (debt.debtAmount <= BigDecimal.ZERO &&
                debt.unpaidAmount <= BigDecimal.ZERO) {
                debtView.visibility = View.GONE
            } else {
                debtView.showDebtInfo(debt)
                debtView.visibility = View.VISIBLE
            }
        } ?: run {
            debtView.visibility = View.GONE
        }
    }
}
