/*
 * Draws a compact status strip and keeps it current. The constructor inflates
 * small_status_view_short, wires three tap handlers and runs a first refresh. Each later refresh
 * redraws GPS quality, point count, on/off state, clock, battery, nearby preliminary orders,
 * demand coefficient and shift progress from the session of the hosting BaseActivity, so the
 * context must be a BaseActivity. BatteryReceiver only stores battery state for the next refresh,
 * and the caller registers and unregisters it. calculateShiftRemaining feeds both the progress bar
 * and the shift dialog.
 */
package app.resources

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.settings.AppSettings
import app.settings.ServerClock
import app.settings.SoundPlayer
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.frmNews
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.ShiftPeriod
import tariff.TripTracker

class ShiftStatusView(context: Context) : RelativeLayout(context) {

    // Настройки приложения
    private val prefs: AppSettings = (context.applicationContext as TaxiApplication).prefs

    // Проигрыватель звуков
    private val soundEngine: SoundPlayer = TaxiApplication.instance.soundPlayer

    // Формат дат начала и окончания смены
    private val sdf: SimpleDateFormat by lazy {
        SimpleDateFormat("HH:mm dd.MM.yyyy").apply {
            // The time zone is read once, on first use. For example, an offset of 3 gives "GMT+3" and -3 gives "GMT-3".
            timeZone = TimeZone.getTimeZone("GMT%+d".format(TaxiApplication.instance.prefs.getTimeZoneOffset()))
        }
    }

    // Состояние
    private var lastOrderCount = 0
    /**
     * Gates the new-order sound. setupViews sets it to false before the first refresh, where
     * lastOrderCount is still 0, so existing orders make no sound. Refresh sets it to true at its
     * end, so any later refresh may play.
     */
    private var bListenPasSoundOn = true

    // Battery state
    private var mLevel = 0
    private var pluggedIn = false
    private val mBatInfoReceiver = BatteryReceiver()

    // Cache for findViewById
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Returns the cached child for an id and falls back to findViewById on a miss, caching only
     * results that are found. Refresh calls it many times per pass.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findCachedView(id: Int): T {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as T
    }

    private inner class BatteryReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let {
                val level = it.getIntExtra("level", 0)
                val scale = it.getIntExtra("scale", 0)
                val plugged = it.getIntExtra("plugged", 0)
                // Scales the raw level to a percent: level 45 with scale 100 gives 0.45 * 100 =
                // 45. The result is read only at the next refresh.
                mLevel = (100 * (level.toFloat() / scale)).toInt()
                pluggedIn = if (plugged != 0) true else false
            }
        }
    }

    init {
        setupViews()
    }

    private fun setupViews() {
        // Загрузка layout
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.small_status_view_short, this)

        // Обработчики кликов
        findCachedView<RelativeLayout>(R.id.queuecountButton).setOnClickListener { v ->
            val se = prefs.getSession()!!
            if (se.clientState.hasConfirmedOrder()) {
                Toast.makeText(context, "У Вас в очереди 1 подтвержденный заказ", Toast.LENGTH_LONG).show()
            }
            refresh()
        }

        findCachedView<LinearLayout>(R.id.dynkoef).setOnClickListener {
            // Opens frmNews with showtype 4 only when both the coefficient display and its detail
            // setting are on; otherwise the tap does nothing.
            if (!prefs.isShowDynKoef()) {
                // Не показываем ничего
            } else {
                if (prefs.isShowDynKoefDetail()) {
                    val intent = Intent(context, frmNews::class.java)
                        .putExtra("showtype", 4)
                    context.startActivity(intent)
                }
            }
        }

        findCachedView<RelativeLayout>(R.id.shiftProgress).setOnClickListener {
            // Получаем активити для использования в диалоге
            val activity = context as BaseActivity
            val se = activity.session

            val sp = se.clientState.currentShiftPeriod()

            // While no shift period is current, the tap does nothing.
            if (sp == null) {
                // Смена не открыта, ничего не показываем
            } else {
                // Вычисляем сколько осталось до конца смены
                val shiftRemaining = calculateShiftRemaining(ServerClock.now(), sp)

                var msg = ""

                // All three parts are zero only once the clock has reached endTime, because any
                // positive remainder under a minute is rounded up to 1 minute. That case reports
                // the shift as closed.
                if (shiftRemaining.second.day == 0 && shiftRemaining.second.hour == 0 && shiftRemaining.second.min == 0) {
                    msg += "Начало: " + sdf.format(sp.startTime)
                    msg += "\nОкончание: " + sdf.format(sp.endTime)
                    se.showMessage("Смена закрыта", msg, 10)
                } else {
                    // More than 99 days left shows only the start time, matching the full bar and
                    // empty text in updateShiftProgress.
                    if (shiftRemaining.second.day > 99) {
                        msg += "Начало: " + sdf.format(sp.startTime)
                    } else {
                        msg += "Осталось"
                        // Days are always followed by hours, hours alone appear only when there
                        // are no days, and minutes always come last. For example, 2 h 30 min gives
                        // "Осталось 2 ч. 30 мин.".
                        if (shiftRemaining.second.day > 0) {
                            msg += " " + shiftRemaining.second.day.toString() + " дн. " + shiftRemaining.second.hour.toString() + " ч."
                        } else if (shiftRemaining.second.hour > 0) {
                            msg += " " + shiftRemaining.second.hour.toString() + " ч."
                        }
                        msg += " " + shiftRemaining.second.min.toString() + " мин."
                        msg += "\nНачало: " + sdf.format(sp.startTime)
                        msg += "\nОкончание: " + sdf.format(sp.endTime)
                    }
                    se.showMessage("Смена открыта", msg, 10)
                }
            }
        }

        bListenPasSoundOn = false
        refresh()
    }

    /**
     * Listens for the battery-changed broadcast on the given context. Each call must be matched by
     * unregisterBatteryReceiver on the same context, because unregistering a receiver that is not
     * registered throws.
     */
    fun registerBatteryReceiver(ctx: Context) {
        ctx.registerReceiver(mBatInfoReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    fun unregisterBatteryReceiver(ctx: Context) {
        ctx.unregisterReceiver(mBatInfoReceiver)
    }

    fun refresh() {
        val activity = context as BaseActivity
        val se = activity.session
        val res = resources

        if (se.gpsMeter.signal == TripTracker.SignalQuality.GoodSignal) {
            findCachedView<ImageView>(R.id.imageGps).setImageResource(R.drawable.ic_stats_onoff)
        } else {
            findCachedView<ImageView>(R.id.imageGps).setImageResource(R.drawable.ic_stats_onoff_off)
        }

        // Counts of ten or more get text size 11 and a 16 dp top padding instead of 14 and 13 dp;
        // dp values are converted with the screen density.
        if (se.gpsMeter.pointCount < 10) {
            findCachedView<TextView>(R.id.textPointCount).textSize = 14f
            findCachedView<TextView>(R.id.textPointCount).setPadding(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, res.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13f, res.displayMetrics).toInt(),
                0, 0
            )
        } else {
            findCachedView<TextView>(R.id.textPointCount).textSize = 11f
            findCachedView<TextView>(R.id.textPointCount).setPadding(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, res.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, res.displayMetrics).toInt(),
                0, 0
            )
        }
        findCachedView<TextView>(R.id.textPointCount).text = se.gpsMeter.pointCount.toString()

        // The on icon shows only when the session state equals 3.
        if (se.state == 3) {
            findCachedView<ImageView>(R.id.imageOnoff).setImageResource(R.drawable.ic_onoff_on)
        } else {
            findCachedView<ImageView>(R.id.imageOnoff).setImageResource(R.drawable.ic_onoff_off)
        }

        var c = Calendar.getInstance()
        // The time zone offset is read from the session prefs on every refresh, while sdf reads it
        // once.
        c.timeZone = TimeZone.getTimeZone("GMT%+d".format(se.prefs.getTimeZoneOffset()))
        c.time = ServerClock.now()
        var lastTime = OrderRecord.normalize(c.get(Calendar.HOUR_OF_DAY)) + ":" +
                OrderRecord.normalize(c.get(Calendar.MINUTE))

        findCachedView<TextView>(R.id.clockLine).text = lastTime

        // Charging shows the charging icon at any level. Otherwise the level picks one of five
        // icons in steps of 20: 45 falls in 41..60 and gives ic_battery_2, and 20 or less gives
        // ic_battery_0. A level above 100 matches no branch and keeps the previous icon.
        if (pluggedIn) {
            findCachedView<ImageView>(R.id.imageBatIcon).setImageResource(R.drawable.ic_battery_velue)
        } else {
            if (mLevel <= 20) {
                findCachedView<ImageView>(R.id.imageBatIcon).setImageResource(R.drawable.ic_battery_0)
            } else if (mLevel > 20 && mLevel <= 40) {
                findCachedView<ImageView>(R.id.imageBatIcon).setImageResource(R.drawable.ic_battery_1)
            } else if (mLevel > 40 && mLevel <= 60) {
                findCachedView<ImageView>(R.id.imageBatIcon).setImageResource(R.drawable.ic_battery_2)
            } else if (mLevel > 60 && mLevel <= 80) {
                findCachedView<ImageView>(R.id.imageBatIcon).setImageResource(R.drawable.ic_battery_3)
            } else if (mLevel > 80 && mLevel <= 100) {
                findCachedView<ImageView>(R.id.imageBatIcon).setImageResource(R.drawable.ic_battery_4)
            }
        }

        // A confirmed order shows the button with the ok icon and hides the count. Otherwise the
        // count is shown, and the button is hidden when the count is 0.
        if (se.clientState.hasConfirmedOrder()) {
            findCachedView<RelativeLayout>(R.id.queuecountButton).visibility = View.VISIBLE
            findCachedView<TextView>(R.id.textQueuecount).visibility = View.INVISIBLE
            findCachedView<ImageView>(R.id.imageViewQueuecount).setImageDrawable(resources.getDrawable(R.drawable.ic_money_ok))
        } else {
            findCachedView<ImageView>(R.id.imageViewQueuecount).setImageDrawable(resources.getDrawable(R.drawable.ic_money))
            findCachedView<TextView>(R.id.textQueuecount).text = "" + se.getNearbyPredvarCount()
            findCachedView<TextView>(R.id.textQueuecount).visibility = View.VISIBLE

            if (se.getNearbyPredvarCount() > 0) {
                findCachedView<RelativeLayout>(R.id.queuecountButton).visibility = View.VISIBLE
                // Plays only when the nearby count grew since the previous refresh, for example
                // from 2 to 3.
                if (se.getNearbyPredvarCount() > lastOrderCount && bListenPasSoundOn) {
                    soundEngine.playFreePreliminary(prefs.getSoundFreeOrder())
                }
                // Ten or more uses text size 11 with 18 dp left and 16 dp top padding, instead of
                // 14 with 20 dp and 13 dp.
                if (se.getNearbyPredvarCount() < 10) {
                    findCachedView<TextView>(R.id.textQueuecount).textSize = 14f
                    findCachedView<TextView>(R.id.textQueuecount).setPadding(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, res.displayMetrics).toInt(),
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13f, res.displayMetrics).toInt(),
                        0, 0
                    )
                } else {
                    findCachedView<TextView>(R.id.textQueuecount).textSize = 11f
                    findCachedView<TextView>(R.id.textQueuecount).setPadding(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, res.displayMetrics).toInt(),
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, res.displayMetrics).toInt(),
                        0, 0
                    )
                }
            } else {
                findCachedView<RelativeLayout>(R.id.queuecountButton).visibility = View.INVISIBLE
            }
        }
        // Stored on every refresh, including when a confirmed order hides the count.
        lastOrderCount = se.getNearbyPredvarCount()

        // Коэффициент спроса и направление его изменения
        if (prefs.isShowDynKoef()) {
            findCachedView<LinearLayout>(R.id.dynkoef).visibility = View.VISIBLE
            // Gives one decimal place and at least one integer digit: 1.37 shows as "1.4".
            val df = DecimalFormat("##0.0")
            findCachedView<TextView>(R.id.textDynkfvalue).text = df.format(se.clientState.dynKoef())
            if (se.clientState.dynKoefTrend() < 0) {
                findCachedView<LinearLayout>(R.id.dynkoef).setBackgroundColor(resources.getColor(R.color.dynkf_down))
            } else if (se.clientState.dynKoefTrend() > 0) {
                findCachedView<LinearLayout>(R.id.dynkoef).setBackgroundColor(resources.getColor(R.color.dynkf_up))
            } else {
                findCachedView<LinearLayout>(R.id.dynkoef).setBackgroundColor(resources.getColor(R.color.bgyellow))
            }
        } else {
            findCachedView<LinearLayout>(R.id.dynkoef).visibility = View.INVISIBLE
        }

        bListenPasSoundOn = true

        // Обновляем прогрессбар смены
        val sp = se.clientState.currentShiftPeriod()
        // The block is removed from the layout here, and updateShiftProgress makes it visible
        // again.
        if (sp == null) {
            findCachedView<RelativeLayout>(R.id.shiftProgress).visibility = View.GONE
        } else {
            updateShiftProgress(sp)
        }
    }

    // Обновляем прогресс смены
    fun updateShiftProgress(shiftPeriod: ShiftPeriod) {
        findCachedView<RelativeLayout>(R.id.shiftProgress).visibility = View.VISIBLE

        // Вычисляем сколько осталось до конца смены
        val cl = ServerClock.now()
        val shiftRemaining = calculateShiftRemaining(cl, shiftPeriod)

        // More than 99 days left gives a full bar and no text. Otherwise the text shows only the
        // largest nonzero unit: 1 day 5 h gives "1д", 2 h 30 min gives "2ч", and an ended shift
        // gives "0м".
        if (shiftRemaining.second.day > 99) {
            findCachedView<ProgressBar>(R.id.progressShiftTime).progress = 100
            findCachedView<TextView>(R.id.textShiftRemaining).text = ""
        } else {
            findCachedView<ProgressBar>(R.id.progressShiftTime).progress = shiftRemaining.first
            findCachedView<TextView>(R.id.textShiftRemaining).text =
                if (shiftRemaining.second.day > 0)
                    shiftRemaining.second.day.toString() + "д"
                else if (shiftRemaining.second.hour > 0)
                    shiftRemaining.second.hour.toString() + "ч"
                else
                    shiftRemaining.second.min.toString() + "м"
        }
    }

    // Вычисляем сколько осталось до конца смены в %
    private fun calculateShiftRemaining(cl: Date, sp: ShiftPeriod): Pair<Int, ToClosedShiftData> {
        // Returns the percent of the shift still left, paired with days, hours and minutes; at or
        // after endTime everything is 0. Example: an 8 h shift with 2 h 30 min 30 s left gives
        // 9,030,000 / 28,800,000 * 100 = 31, then 0 days, 2 hours and 30 minutes, with the seconds
        // dropped.
        var totalTime = sp.endTime.time - sp.startTime.time
        var remainTime = sp.endTime.time - cl.time

        return if (cl.compareTo(sp.endTime) < 0) {
            var p = ((remainTime.toFloat() / totalTime) * 100).toInt()

            val d = TimeUnit.MILLISECONDS.toDays(remainTime).toInt()
            remainTime -= d * 86400000L
            val h = TimeUnit.MILLISECONDS.toHours(remainTime).toInt()
            remainTime -= h * 3600000L
            var m = TimeUnit.MILLISECONDS.toMinutes(remainTime).toInt()

            // остаток меньше минуты округляем до одной минуты
            if (d == 0 && h == 0 && m == 0 && remainTime > 0)
                m = 1

            // A nonzero remainder whose percent truncates to 0 is raised to 1. For example, 4
            // minutes left of an 8 h shift gives 0.83, so the result is 1.
            if (p == 0) {
                if (d != 0 || h != 0 || m != 0)
                    p = 1
            }
            p to ToClosedShiftData(p, d, h, m)
        } else {
            0 to ToClosedShiftData(0, 0, 0, 0)
        }
    }

    private data class ToClosedShiftData(val percent: Int, val day: Int, val hour: Int, val min: Int)
}
