package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.location.LocationManager
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.MessageFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.math.ceil

import currency.Currency

import org.slf4j.LoggerFactory

import tariff.MeterMessage
import tariff.TripTracker

import app.trip.gps.GpsTripTracker

import money.MoneyFormatter

import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.PacketFiscalCheckResponse.FiscalCheckResult
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

import app.resources.ColorRes as Colors
import app.resources.DrawableRes as Drawables
import app.resources.LayoutRes as Layouts
import app.resources.NavigationAppAdapter
import app.resources.ShiftStatusView
import app.resources.StyleRes
import app.resources.ViewIds

import app.settings.AppSettings
import app.settings.Base64Coder
import app.settings.ServerClock
import app.settings.SoundPlayer

import app.task.BaseTask
import app.task.DialogTaskController
import app.task.FiscalCheckTask
import app.task.TaskCallback

/**
 * Activity for the running meter; as a TaskCallback it receives the finished FiscalCheckTask in
 * onTaskDone, after taskRunner has run it with progressDialog shown.
 */
class frmGPSMeter : BaseActivity(), TaskCallback {
    /**
     * Built in onCreate and added to layoutStatusBar; onStart and onStop register and unregister
     * its battery receiver, and updateDisplay refreshes it on each tick.
     */
    lateinit var statusBar: ShiftStatusView

    /**
     * Same object as session.gpsMeter, assigned in onCreate; every figure on screen and each trip
     * state change goes through it.
     */
    lateinit var gpsMeter: GpsTripTracker

    lateinit var soundPlayer: SoundPlayer

    lateinit var screenBinder: NavigationAppAdapter

    /**
     * Views found by id, filled by findCachedView; an id absent from the layout is not stored, so
     * it is looked up again on each call.
     */
    var viewCache = mutableMapOf<Int, View>()
    /**
     * Cost text colour read from the layout in onCreate; it is restored whenever the signal is not
     * bad and subState is not 9.
     */
    private var defaultTextColor = 0

    private var lastActivity: Date? = null
    /**
     * Snapshot of gpsMeter.status taken at the start of updateButtons; the click handlers call
     * updateButtons first so they branch on a fresh value.
     */
    private var meterStatus: TripTracker.TripStatus? = null

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell apart the
     * tariff picker, the alarm confirmation and the rating screen, and requestWaitTariff marks a
     * tariff pick made from the wait-time button.
     */
    private val requestTariff = 1
    private val requestConfirm = 2
    private val requestWaitTariff = 3
    private val requestRating = 4

    /**
     * Age limit in seconds for lastActivity in the refresh timer: 3 * 60 = 180, so a gap of 181
     * whole seconds triggers the state restore.
     */
    val freeWaitSeconds = 3 * 60

    /**
     * Set from the param_auto_run extra in onCreate and briefly by the paid-wait dialog; while
     * true, and if the order allows taxed wait time, resolveWaitMode starts the meter at once
     * instead of asking.
     */
    private var autoRun = false
    /**
     * True only during a wait-time button click or while a requestWaitTariff result is handled; it
     * sends resolveWaitMode to the paid-wait dialog and chooses the picker's request code.
     */
    private var waitTimeRequested = false

    /**
     * Kept so onDestroy can cancel the one-second redraw.
     */
    private var refreshTimer: Timer? = null

    private val logger = LoggerFactory.getLogger(frmGPSMeter::class.java)

    /**
     * Created by createPaidWaitDialog the first time it is needed, then reused.
     */
    private var freeWaitDialog: AlertDialog? = null
    /**
     * Built once in onCreate by createMovingDialog; updateDisplay dereferences it with !!, so it
     * must exist before the first redraw.
     */
    private var movingDialog: AlertDialog? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Runs FiscalCheckTask with progressDialog shown; onDestroy reads its task to cancel work
     * still running.
     */
    private var taskRunner: DialogTaskController? = null
    /**
     * Passed to every FiscalCheckTask this screen starts; onTaskDone sets it to true after a null
     * result or an Error, so the next task gets true.
     */
    private var fiscalRetry = false

    /**
     * Inside the inline getOrPut lambda, return null leaves findCachedView itself, so a missing id
     * returns null and nothing is stored; callers that cast with as Button or as TextView throw if
     * the id is absent.
     */
    fun findCachedView(id: Int): View? = viewCache.getOrPut(id) {
        findViewById<View>(id) ?: return null
    }

    /**
     * Passes the negation of gpsMeter.paused to setRunning (paused true calls setRunning(false)),
     * then redraws the buttons so the tint from applyWaitColor follows.
     */
    private val waitToggleListener = View.OnClickListener {
        gpsMeter.setRunning(!gpsMeter.paused)
        updateButtons()
    }

    private val fiscalListener = View.OnClickListener { view ->
        onFiscalClick(view)
    }

    private fun onFiscalClick(view: View) {
        // A receipt is refused while trip data under the saved trip token is still queued,
        // or while a payment is running. onClickBtnLeft saves a fresh token each time a trip
        // stops.
        if (gpsMeter.tripInfoSender.containsTrip(prefs.loadTripToken())) {
            Toast.makeText(this, "Данные о поездке еще не отправлены!", Toast.LENGTH_SHORT).show()
            return
        }
        if (session.isPaymentPending) {
            Toast.makeText(this, "Идет оплата!", Toast.LENGTH_SHORT).show()
            return
        }
        logger.info("fiscal_click, order=" + session.clientState.order)
        // When needsFiscalAsk is set, the task starts only from the dialog's Ок button; otherwise
        // it starts at once below.
        if (session.needsFiscalAsk) {
            AlertDialog.Builder(this)
                    .setTitle("Внимание")
                    .setMessage("Сформировать чек?")
                    .setPositiveButton("Ок") { _, _ ->
                        taskRunner!!.startTask(
                                FiscalCheckTask(fiscalRetry),
                                progressDialog!!)
                    }
                    .setNegativeButton("Отмена") { dialog, which -> dialog.dismiss() }
                    .show()

            return
        }
        taskRunner!!.startTask(
                FiscalCheckTask(fiscalRetry),
                progressDialog!!)
    }

    private val tripPointListener = View.OnClickListener { view ->
        onTripPointClick(view)
    }

    private fun onTripPointClick(view: View) {
        // meterMessage picks one of three outcomes: missing GPS data shows an error and adds
        // nothing, a time-limit message asks before adding, and any other value asks whether to
        // add a trip point; each accepted dialog calls gpsMeter.startRoute.
        val msg = gpsMeter.meterMessage
        if (msg == MeterMessage.MsgNotGpsData) {
            showError("Ошибка", msg.text)
            return
        }
        // The time-limit text takes whole minutes rounded up, so a secondsSinceLastRoutePoint of 61
        // shows as 2.
        if (msg == MeterMessage.MsgTimeLimits) {
            AlertDialog.Builder(this)
                    .setTitle("Внимание")
                    .setMessage(String.format(msg.text!!, ceil(gpsMeter.secondsSinceLastRoutePoint.toDouble() / 60).toInt()))
                    .setPositiveButton("Ок") { _, _ -> gpsMeter.startRoute() }
                    .setNegativeButton("Отмена") { dialog, _ -> dialog.dismiss() }
                    .show()
            return
        }
        AlertDialog.Builder(this)
                .setTitle("Добавить точку заезда?")
                .setMessage("Это повлияет на расчет стоймости поездки")
                .setPositiveButton("Добавить") { _, _ -> gpsMeter.startRoute() }
                .setNegativeButton("Отмена") { dialog, _ -> dialog.dismiss() }
                .show()
    }

    private val rightListener = View.OnClickListener {
        // The flag only has to hold while onClickBtnRight runs synchronously. It makes
        // resolveWaitMode take the paid-wait dialog branch, and it is cleared right after. When
        // the tariff picker opens, its request code carries the flag to onActivityResult.
        waitTimeRequested = true
        this.onClickBtnRight(null)
        waitTimeRequested = false
    }

    /**
     * Tints the wait-mode button with waitModeActive (SRC_ATOP over its background) while the
     * tracker is paused, and clears the filter otherwise.
     */
    private fun applyWaitColor() {
        if (gpsMeter.paused) {
            val btnWait = findCachedView(ViewIds.btnWaitMode) as Button
            btnWait.background.setColorFilter(
                    resources.getColor(Colors.waitModeActive), PorterDuff.Mode.SRC_ATOP)
        } else {
            (findCachedView(ViewIds.btnWaitMode) as Button).background.clearColorFilter()
        }
    }

    private fun updateWaitButton() {
        // The wait-mode button shows only while a trip is active and the tarificator has a
        // non-zero waiting cost; compareTo ignores scale, so 0.00 counts as zero. The tint is
        // applied through post, once the visibility change has been processed.
        if (gpsMeter.tarificator.costWaiting.compareTo(BigDecimal.ZERO) != 0 &&
                meterStatus == TripTracker.TripStatus.active) {
            (findCachedView(ViewIds.btnWaitMode) as Button).visibility = View.VISIBLE
            (findCachedView(ViewIds.btnWaitMode) as Button).post { applyWaitColor() }
            return
        }
        (findCachedView(ViewIds.btnWaitMode) as Button).visibility = View.INVISIBLE
    }

    /**
     * Redraws every figure from gpsMeter and session on each timer tick and right after a trip
     * stops. It then handles the one-shot signals manualStop and stillTooLong and ends with
     * updateButtons. Currency and formatter are rebuilt on every call from the stored currency
     * code.
     */
    private fun updateDisplay() {
        statusBar.refresh()

        val currency = Currency.fromCode(session.prefs.getCurrencyCode())
        val fmt = MoneyFormatter(currency)
        val tarificator = gpsMeter.tarificator
        showTariffCaption(fmt, tarificator)
        // subState 9 gives the cost field the finished background; the none branch of
        // onClickBtnRight resets it to colour 0.
        if (session.clientState.subState == 9) {
            (findCachedView(ViewIds.txtCost) as TextView)
                    .setBackgroundColor(resources.getColor(Colors.finishedBackground))
        }
        // Text colour priority: bad signal first, then subState 9, then the layout's own colour.
        if (gpsMeter.signal === TripTracker.SignalQuality.BadSignal) {
            (findCachedView(ViewIds.txtCost) as TextView).setTextColor(resources.getColor(Colors.badSignal))
        } else if (session.clientState.subState == 9) {
            (findCachedView(ViewIds.txtCost) as TextView).setTextColor(resources.getColor(Colors.finishedText))
        } else {
            (findCachedView(ViewIds.txtCost) as TextView).setTextColor(defaultTextColor)
        }

        // Starts as baseCost; only the subState 9 credit branch replaces it with finalCost.
        var totalCost = gpsMeter.baseCost
        val state = session.clientState
        val orderRecord = state.order

        // Credit terms count as present when maxcredit or maxcredit_percent differs from zero;
        // with neither, the credit line is hidden.
        val hasLimit = orderRecord.maxcredit.compareTo(BigDecimal.ZERO) != 0
        val hasPercent = orderRecord.maxcredit_percent.compareTo(BigDecimal.ZERO) != 0

        if (!hasLimit && !hasPercent) {
            (findCachedView(ViewIds.txtCredit) as TextView).visibility = View.GONE
        } else {
            var limitLine = ""
            // When logType is 9 the credit line carries the full cost. The big cost field then
            // shows finalCost instead of gpsMeter.baseCost.
            if (session.clientState.subState == 9) {
                limitLine = MessageFormat
                        .format("Полная стоимость: {0}.", fmt.moneyFmt.format(totalCost))
                totalCost = gpsMeter.finalCost
            } else {
                // paymenttype 1 uses the contract wording and any other value the bonus wording;
                // when both a limit and a percent exist, the percent pattern {1,number,percent} is
                // appended to the limit text after или.
                if (orderRecord.paymenttype == 1) {
                    if (hasLimit) {
                        limitLine = "Оплата по договору до {0}"
                    }
                    if (hasPercent) {
                        limitLine = if (hasLimit)
                            "$limitLine или {1,number,percent}"
                        else
                            "Скидка {1,number,percent}"
                    }
                } else {
                    if (hasLimit) {
                        limitLine = "Оплата бонусами до {0}"
                    }
                    if (hasPercent) {
                        limitLine = if (hasLimit)
                            "$limitLine или {1,number,percent}"
                        else
                            "Оплата бонусами до {1,number,percent}"
                    }
                }
                // The percent is divided by 100 to two places HALF_UP for the percent format: 12.5
                // gives 0.125, rounded to 0.13, shown as 13%. Placeholder {0} gets maxcredit
                // through moneyFmt.
                val pct = orderRecord.maxcredit_percent.divide(
                        BigDecimal(100), 2, RoundingMode.HALF_UP)
                limitLine = MessageFormat.format(limitLine,
                        fmt.moneyFmt.format(orderRecord.maxcredit), pct)
            }
            (findCachedView(ViewIds.txtCredit) as TextView).text = limitLine
            (findCachedView(ViewIds.txtCredit) as TextView).visibility = View.VISIBLE
        }
        (findCachedView(ViewIds.txtDistance) as TextView)
                .text = MessageFormat
                .format("Расстояние: {0,number,0.#} км.", gpsMeter.accounting.getTotalAllDist())
        (findCachedView(ViewIds.txtTime) as TextView)
                .text = MessageFormat
                .format("Время в пути: {0}", fmt.timeFmt.format(gpsMeter.getTripDuration()))
        val costString = fmt.moneyFmt.formatCost(totalCost)
        (findCachedView(ViewIds.txtCost) as TextView).text = costString

        // The overlay gets the same string and the cost field's current colour, so it carries the
        // bad-signal or finished tint chosen above.
        session.showOverlayCost(
                costString, (findCachedView(ViewIds.txtCost) as TextView).currentTextColor)

        // manualStop is a one-shot flag. It is cleared at once so the toast and sound fire a
        // single time, not on every one-second refresh.
        if (gpsMeter.manualStop) {
            gpsMeter.manualStop = false
            Toast.makeText(this, tarificator.name, Toast.LENGTH_LONG).show()
            soundPlayer.playAccept()
        }

        // The moving dialog opens once per stillTooLong signal and closes itself when the
        // condition no longer holds. After the driver taps "Отмена", waitNotified stops it from
        // opening again.
        if (gpsMeter.stillTooLong && !gpsMeter.waitNotified) {
            if (!movingDialog!!.isShowing) {
                movingDialog!!.show()
                gpsMeter.stillTooLong = false
            }
        } else if (movingDialog!!.isShowing) {
            movingDialog!!.dismiss()
        }
        // Because this runs on every tick, the button labels catch up within a second with tracker
        // status changes made elsewhere.
        updateButtons()
    }

    /**
     * With all three fiscal conditions set, Да starts the receipt task, Нет skips to rating or
     * closing, and Отмена leaves the screen as it is; if any condition is unset it goes straight
     * to rating or closing.
     */
    fun onFiscalRequest() {
        if (session.needsFiscalSetup && session.isFiscalPaymentRequired && session.isFiscalReqRequired) {
            AlertDialog.Builder(this)
                    .setTitle("Внимание")
                    .setMessage("Сформировать чек?")
                    .setPositiveButton("Да") { dialog, _ ->
                        dialog.dismiss()
                        taskRunner!!.startTask(
                                FiscalCheckTask(fiscalRetry),
                                progressDialog!!)
                    }
                    .setNegativeButton("Нет") { dialog, _ ->
                        dialog.dismiss()
                        openRatingOrFinish()
                    }
                    .setNeutralButton("Отмена") { dialog, _ -> dialog.dismiss() }
                    .show()
            return
        }
        openRatingOrFinish()
    }

    /**
     * Chooses how the meter starts once a tariff is set. Auto-run on an order with taxed wait time
     * starts in waiting mode when the active tarificator charges for waiting. A wait-time request
     * shows the paid-wait dialog instead of starting. Every other case starts normally.
     */
    private fun resolveWaitMode() {
        if (session.clientState.order.isCanTaxWaitTime && autoRun) {
            val tarificator = gpsMeter.accounting.getActiveTarificator()!!
            if (tarificator.costWaiting.compareTo(BigDecimal.ZERO) != 0) {
                startMeter(true)
            } else {
                startMeter(false)
            }
        } else if (waitTimeRequested) {
            if (freeWaitDialog == null) {
                createPaidWaitDialog()
            }
            freeWaitDialog!!.show()
        } else {
            startMeter(false)
        }
    }

    /**
     * Clears tripAccepted, then opens frmRating when prefs.isRatingEnabled is true; otherwise the
     * order is finished here. With rating, onActivityResult finishes the order after a RESULT_OK.
     */
    private fun openRatingOrFinish() {
        gpsMeter.tripAccepted = false
        if (prefs.isRatingEnabled && gpsMeter.tripNumber > 0 || prefs.isRatingEnabled) {
            val intent = Intent().setClass(this, frmRating::class.java)
            startActivityForResult(intent, requestRating)
        } else {
            session.finishOrder()
        }
    }

    /**
     * Refreshes ekipInPlace first, then blocks the start only when ekipInPlace is false and a
     * tariff is already chosen; with idx -1 the check passes.
     */
    private fun checkAddress(): Boolean {
        session.gpsMeter.updateEkipInPlace()
        if (!session.gpsMeter.ekipInPlace && gpsMeter.tarificator.idx != -1) {
            session.showMessage("Внимание!!!", "Вы находитесь не по адресу!")
            return false
        }
        return true
    }

    /**
     * True as soon as any tariff condition has a non-zero costChangeRoute; an empty list gives
     * false.
     */
    private fun hasRouteChangeCost(listTariffCond: List<TariffCond>): Boolean {
        for (cond in listTariffCond) {
            if (cond.tarificator.costChangeRoute.compareTo(BigDecimal.ZERO) != 0) {
                return true
            }
        }
        return false
    }

    /**
     * One-button dialog; used here for the missing-GPS-data case of the trip-point button.
     */
    private fun showError(title: String, message: String?) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("ОК") { dialog, _ -> dialog.dismiss() }
                .show()
    }

    /**
     * true shows the paused label and hides layoutInfo with INVISIBLE, which keeps its space;
     * false does the reverse. Pausing passes true, while resuming and stopping pass false.
     */
    private fun setConnectFormFlags(flag: Boolean) {
        if (flag) {
            (findCachedView(ViewIds.txtPaused) as TextView).visibility = View.VISIBLE
            (findCachedView(ViewIds.layoutInfo) as LinearLayout).visibility = View.INVISIBLE
        } else {
            (findCachedView(ViewIds.txtPaused) as TextView).visibility = View.INVISIBLE
            (findCachedView(ViewIds.layoutInfo) as LinearLayout).visibility = View.VISIBLE
        }
    }

    private fun showTariffCaption(fmt: MoneyFormatter, tarificator: Tarificator) {
        val payType = session.clientState.order.paymenttype
        // A non-empty taxCaption is used as a template; null or empty falls back to cost per km,
        // costidle per minute and payment type. In both cases the placeholders below are filled.
        var taxCaption: String = tarificator.taxCaption?.takeIf { it.isNotEmpty() }
                ?: MessageFormat.format("{0}/км\n{1}/мин\nОплата: {2}",
                        fmt.moneyFmt.format(tarificator.costkm),
                        fmt.moneyFmt.format(tarificator.costidle.divide(BigDecimal(60), 2, RoundingMode.HALF_UP)),
                        fmt.paytFmt.format(payType))
        // Each token ends with %, so %wait% leaves %waith% alone and %timefreewaiting% leaves
        // %timefreewaitingm% alone, whatever the order of replacement.
        taxCaption = taxCaption.replace("%dv%", fmt.decFmt.format(tarificator.costkm))
        // costidle is divided by 60 to two places HALF_UP, so 125 gives 2.08; %waith% below gets
        // the undivided value.
        taxCaption = taxCaption.replace("%wait%",
                fmt.decFmt.format(tarificator.costidle.divide(BigDecimal(60), 2, RoundingMode.HALF_UP)))
        taxCaption = taxCaption.replace("%waith%", fmt.decFmt.format(tarificator.costidle))
        taxCaption = taxCaption.replace("%pos%", fmt.decFmt.format(tarificator.costposad))
        taxCaption = taxCaption.replace("%min%", fmt.decFmt.format(tarificator.mincost))
        taxCaption = taxCaption.replace("%free%", fmt.decFmt.format(tarificator.maxFreeStandTime))
        taxCaption = taxCaption.replace("%paytype%", fmt.paytFmt.format(payType))
        taxCaption = taxCaption.replace("%timefreewaiting%", fmt.decFmt.format(tarificator.timeFreeWaiting))
        // timeFreeWaiting is divided by 60 to one place, so 150 gives 2.5.
        taxCaption = taxCaption.replace("%timefreewaitingm%", fmt.decFmt.format(
                BigDecimal(tarificator.timeFreeWaiting).divide(BigDecimal(60), 1, RoundingMode.HALF_UP)))
        taxCaption = taxCaption.replace("%costwaiting%",
                fmt.decFmt.format(tarificator.costWaiting.divide(BigDecimal(60), 2, RoundingMode.HALF_UP)))
        taxCaption = taxCaption.replace("%costwaitingh%", fmt.decFmt.format(tarificator.costWaiting))
        // Character 13 is carriage return; removing it leaves only line feeds as line breaks in
        // the caption.
        taxCaption = taxCaption.replace(13.toChar().toString(), "")
        (findCachedView(ViewIds.txtTariffCaption) as TextView).text = taxCaption
        (findCachedView(ViewIds.txtTariffName) as TextView).text = tarificator.name
    }

    /**
     * Sets gpsMeter.finished to isWaitingMode before startNow runs, then redraws the buttons.
     */
    private fun startMeter(isWaitingMode: Boolean) {
        gpsMeter.finished = isWaitingMode
        gpsMeter.startNow()
        updateButtons()
    }

    // Redraw every second and restore the order state once lastActivity is older than freeWaitSeconds
    private fun startRefreshTimer() {
        val timer = Timer()
        refreshTimer = timer
        // TimerTask runs on the Timer's own thread, so its body is posted to the UI thread through
        // txtTime; the first run is immediate, then one every 1000 ms.
        timer.schedule(object : TimerTask() {
            override fun run() {
                (findCachedView(ViewIds.txtTime) as TextView).post {
                    updateDisplay()
                    if (lastActivity != null) {
                        // Both times are cut to whole seconds before subtracting; lastActivity is
                        // set to null first so the restore fires only once.
                        if (ServerClock.now().time / 1000 - lastActivity!!.time / 1000 > freeWaitSeconds) {
                            lastActivity = null
                            logger.info("CatchError 25 OldState = " + session.clientState.state +
                                    ",OldSubState = " + session.clientState.subState)
                            session.closeAllAndShowState(session.clientState.state, session.clientState.subState)
                        }
                    }
                }
            }
        }, 0L, 1000L)
    }

    private fun updateButtons() {
        // meterStatus is refreshed first because updateTripPointButton and updateWaitButton read
        // it rather than gpsMeter.status.
        meterStatus = gpsMeter.status
        // With no trip, the left label depends on subState: 6 or 7 give К заказу, 8 or state 0
        // give Маршрут, and 9 gives Назад and rechecks whether Start is allowed. Other values
        // leave the left button as it was. The right button reads Старт.
        if (meterStatus == TripTracker.TripStatus.none) {
            (findCachedView(ViewIds.btnRight) as Button).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f)
            if (session.clientState.subState != 7 && session.clientState.subState != 6) {
                if (session.clientState.subState == 8) {
                    (findCachedView(ViewIds.btnLeft) as Button).text = "Маршрут"
                    (findCachedView(ViewIds.btnLeft) as Button).setCompoundDrawablesWithIntrinsicBounds(
                            resources.getDrawable(Drawables.icRoute), null, null, null)
                } else if (session.clientState.subState == 9) {
                    (findCachedView(ViewIds.btnLeft) as Button).text = "Назад"
                    (findCachedView(ViewIds.btnLeft) as Button).setCompoundDrawablesWithIntrinsicBounds(
                            resources.getDrawable(Drawables.icBack), null, null, null)
                    updateRightButtonEnabled()
                } else if (session.clientState.state == 0) {
                    (findCachedView(ViewIds.btnLeft) as Button).text = "Маршрут"
                    (findCachedView(ViewIds.btnLeft) as Button).setCompoundDrawablesWithIntrinsicBounds(
                            resources.getDrawable(Drawables.icRoute), null, null, null)
                }
            } else {
                (findCachedView(ViewIds.btnLeft) as Button).text = "К заказу"
                (findCachedView(ViewIds.btnLeft) as Button).setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(Drawables.icBack), null, null, null)
            }
            (findCachedView(ViewIds.btnRight) as Button).text = "Старт"
            (findCachedView(ViewIds.btnRight) as Button).setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(Drawables.icStart), null, null, null)
        }
        // Active trip: the left button opens the route, and the right button pauses and is always
        // enabled.
        if (meterStatus == TripTracker.TripStatus.active) {
            (findCachedView(ViewIds.btnRight) as Button).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f)
            (findCachedView(ViewIds.btnLeft) as Button).text = "Маршрут"
            (findCachedView(ViewIds.btnLeft) as Button).setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(Drawables.icRoute), null, null, null)
            (findCachedView(ViewIds.btnRight) as Button).text = "Пауза"
            (findCachedView(ViewIds.btnRight) as Button).setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(Drawables.icPause), null, null, null)
            (findCachedView(ViewIds.btnRight) as Button).isEnabled = true
        }
        // Paused trip: the left button stops the trip and the right button resumes;
        // updateRightButtonEnabled decides whether the right button is enabled.
        if (meterStatus == TripTracker.TripStatus.pause) {
            (findCachedView(ViewIds.btnRight) as Button).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
            (findCachedView(ViewIds.btnLeft) as Button).text = "Стоп"
            (findCachedView(ViewIds.btnLeft) as Button).setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(Drawables.icStop), null, null, null)
            (findCachedView(ViewIds.btnRight) as Button).setMaxLines(1)
            (findCachedView(ViewIds.btnRight) as Button).text = "Продолжить"
            (findCachedView(ViewIds.btnRight) as Button).setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(Drawables.icContinue), null, null, null)
            updateRightButtonEnabled()
        }
        updateTripPointButton()
        updateWaitButton()
        // The trip-button row shows only during a trip and only if one of its buttons is visible;
        // otherwise GONE removes its space.
        if (gpsMeter.status != TripTracker.TripStatus.none &&
                ((findCachedView(ViewIds.btnTripPoint) as Button).visibility != View.INVISIBLE ||
                        (findCachedView(ViewIds.btnWaitMode) as Button).visibility != View.INVISIBLE)) {
            (findCachedView(ViewIds.layoutTripButtons) as LinearLayout).visibility = View.VISIBLE
        } else {
            (findCachedView(ViewIds.layoutTripButtons) as LinearLayout).visibility = View.GONE
        }
        // The receipt button is visible only with no trip, subState 9 and needsFiscalSetup, and is
        // enabled only when isFiscalPaymentRequired.
        if (gpsMeter.status == TripTracker.TripStatus.none &&
                session.clientState.subState == 9 && session.needsFiscalSetup) {
            (findCachedView(ViewIds.btnFiscal) as Button).visibility = View.VISIBLE
            (findCachedView(ViewIds.btnFiscal) as Button).isEnabled = session.isFiscalPaymentRequired
        } else {
            (findCachedView(ViewIds.btnFiscal) as Button).visibility = View.INVISIBLE
        }
        updateWaitTimeButton()
        // The extra-button row collapses when both its buttons are invisible; if the layout lacks
        // layoutExtraButtons, the else branch runs and the safe call does nothing.
        if (findCachedView(ViewIds.layoutExtraButtons) != null &&
                (findCachedView(ViewIds.btnFiscal) as Button).visibility == View.INVISIBLE &&
                (findCachedView(ViewIds.btnWaitTime) as Button).visibility == View.INVISIBLE) {
            (findCachedView(ViewIds.layoutExtraButtons) as LinearLayout).visibility = View.GONE
        } else {
            (findCachedView(ViewIds.layoutExtraButtons) as LinearLayout?)?.visibility = View.VISIBLE
        }
    }

    private fun updateTripPointButton() {
        // The trip-point button appears only during an active trip whose tariff has either a GPS
        // tariff grid with both polygons and matrix non-empty, or a route-change cost.
        if (meterStatus == TripTracker.TripStatus.active && gpsMeter.tariff != null) {
            if (gpsMeter.tariff!!.gpsTariffGrid.polygonList.isNotEmpty() &&
                    gpsMeter.tariff!!.gpsTariffGrid.tariffingMatrix.isNotEmpty()) {
                (findCachedView(ViewIds.btnTripPoint) as Button).visibility = View.VISIBLE
                return
            }
            if (hasRouteChangeCost(gpsMeter.tariff!!.tariffcondList)) {
                (findCachedView(ViewIds.btnTripPoint) as Button).visibility = View.VISIBLE
                return
            }
        }
        (findCachedView(ViewIds.btnTripPoint) as Button).visibility = View.INVISIBLE
    }

    private fun updateRightButtonEnabled() {
        // Start is disabled only when restart blocking is on, lastClosedOrder equals tripNumber, and
        // no trip is running.
        val sameOrderNotStarted = prefs.lastClosedOrder == gpsMeter.tripNumber &&
                gpsMeter.status == TripTracker.TripStatus.none
        (findCachedView(ViewIds.btnRight) as Button).isEnabled = !sameOrderNotStarted || !prefs.isRestartBlocked
    }

    private fun updateWaitTimeButton() {
        // With no trip and a subState other than 9, the wait-time button shows unless waitTimeMode
        // is 0, and it is enabled only for orders with isCanTaxWaitTime; otherwise it is hidden.
        if (gpsMeter.status == TripTracker.TripStatus.none && session.clientState.subState != 9) {
            if (session.prefs.waitTimeMode == 0) {
                (findCachedView(ViewIds.btnWaitTime) as Button).visibility = View.INVISIBLE
            } else {
                (findCachedView(ViewIds.btnWaitTime) as Button).visibility = View.VISIBLE
            }
            (findCachedView(ViewIds.btnWaitTime) as Button).isEnabled =
                    session.clientState.order.isCanTaxWaitTime
        } else {
            (findCachedView(ViewIds.btnWaitTime) as Button).visibility = View.INVISIBLE
        }
    }

    /**
     * The positive button, Отмена, sets waitNotified. The negative button, Отключить, calls
     * setRunning(false) only while paused, which is the call waitToggleListener makes in that
     * state, and then redraws the buttons.
     */
    fun createMovingDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Вы начали движение. Отключить режим ожидания?")
                .setCancelable(true)
                .setPositiveButton("Отмена") { dialog, _ ->
                    gpsMeter.waitNotified = true
                    dialog.dismiss()
                }
                .setNegativeButton("Отключить") { dialog, _ ->
                    if (gpsMeter.paused)
                        gpsMeter.setRunning(false)
                    updateButtons()
                    dialog.dismiss()
                }
        movingDialog = builder.create()
    }

    /**
     * Only FiscalCheckTask results are handled. A null result gives a toast and sets the retry
     * flag. Success opens frmNews with showtype 7 and the receipt url and stores the url on the
     * order. InProgress does nothing. Error shows errMsg, or a fallback text, and sets the retry
     * flag.
     */
    override fun onTaskDone(task: BaseTask) {
        if (task is FiscalCheckTask) {
            if (task.result == null) {
                Toast.makeText(this, "Ошибка при формировании чека", Toast.LENGTH_SHORT).show()
                fiscalRetry = true
            } else {
                val result = task.result!!

                when (result) {

                    is FiscalCheckResult.Success -> {
                        val intent = Intent(this, frmNews::class.java)
                                .putExtra("showtype", 7)
                                .putExtra("webpath", result.url)
                        startActivity(intent)
                        session.clientState.order.fiscalUrl = result.url
                    }

                    FiscalCheckResult.InProgress -> {}

                    is FiscalCheckResult.Error -> {
                        AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Ошибка формирования чека")
                                .setMessage(result.errMsg
                                        ?: "Непредвиденная ошибка, обратитесь к администрации")
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                        fiscalRetry = true
                    }
                }
            }
        }
    }

    /**
     * Shown by resolveWaitMode for a wait-time request. Запустить sets autoRun only around a
     * nested onClickBtnRight call, so that call's resolveWaitMode takes the auto-run branch if the
     * order allows taxed wait time and otherwise starts normally. Отмена only closes the dialog.
     */
    fun createPaidWaitDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Бесплатное время ожидания вышло. Запустить таксометр в режиме платного ожидания?")
                .setCancelable(true).setPositiveButton("Отмена") {
                    dialog, _ -> dialog.dismiss()
                }
                .setNegativeButton("Запустить") { dialog, _ ->
                    autoRun = true
                    this.onClickBtnRight(null)
                    autoRun = false
                    dialog.dismiss()
                }
        freeWaitDialog = builder.create()
    }

    fun loadRemoteLogo(nameLogo: String?): Bitmap? {
        // The logo is read from a local file under prefs.getFilesPath(). Any failure is logged and
        // yields null, and setImageBitmap(null) then leaves the logo view empty.
        val logoPath: String = prefs.getFilesPath() + "logo/" + nameLogo
        return try {
            val fileInputStream = FileInputStream(logoPath)
            val bufferedInputStream = BufferedInputStream(fileInputStream)
            // decodeStream returns null when the data cannot be decoded, and that null also
            // reaches setImageBitmap.
            val bitmap = BitmapFactory.decodeStream(bufferedInputStream)
            bufferedInputStream.close()
            fileInputStream.close()
            bitmap
        } catch (th: Throwable) {
            logger.error("getRemoteImage: $logoPath", th)
            null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Because && short-circuits, the alarm message is sent only for a confirmed alarm, and the
        // signal starts only if sending it returns true.
        if (resultCode == RESULT_OK && requestCode == this.requestConfirm &&
                session.sendMessageToServer(-2, "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!"))
                session.alarm.activate()

        // For a tariff pick, waitTimeRequested is restored from the request code so
        // resolveWaitMode behaves as it would have during the click that opened the picker; the
        // flag is cleared afterwards.
        if (resultCode == RESULT_OK && (requestCode == this.requestTariff || requestCode == this.requestWaitTariff)) {
            waitTimeRequested = requestCode == this.requestWaitTariff
            // A missing intent gives null and a missing extra gives -1, and neither matches in the
            // loop. Only TaxometrTariff entries are tried, and each one whose idx matches is
            // applied and started, so duplicate idx values apply more than once.
            val idx = intent?.getIntExtra("idx", -1)
            for (tariff in prefs.getTariffList().filterIsInstance<TaxometrTariff>()) {
                if ((idx != null) && (tariff.idx == idx)) {
                    gpsMeter.applyTariff(tariff)
                    resolveWaitMode()
                }
            }
            waitTimeRequested = false
        }

        // Only a RESULT_OK return from frmRating sends the rating (0 when the extra is absent) and
        // finishes the order.
        if (resultCode == RESULT_OK && requestCode == this.requestRating) {
            val rate = intent?.getIntExtra("rate", 0)
            session.sendRating(gpsMeter.tripNumber, rate ?: 0)
            session.finishOrder()
        }
    }

    /**
     * Opens a confirmation screen; the alarm itself is raised only in onActivityResult after
     * RESULT_OK.
     */
    fun onClickBtnAlarm(view: View) {
        val intent = Intent(baseContext, frmConfirmation::class.java)
                .putExtra("namebutton", "ТРЕВОГА")
                .putExtra("text", "ВЫ УВЕРЕНЫ?")
                .putExtra("iconid", Drawables.icAlarm)
                .putExtra("visiblebtn", true)
        startActivityForResult(intent, requestConfirm)
    }

    fun onClickBtnLeft(view: View) {
        // updateButtons runs first so meterStatus matches the tracker before the branches below.
        updateButtons()

        // With no trip, subState 9 leads to the receipt prompt, and 6 or 7 close back to the order
        // state; both return early.
        if (meterStatus == TripTracker.TripStatus.none && session.clientState.subState == 9) {
            onFiscalRequest()
            return
        }
        else if (meterStatus == TripTracker.TripStatus.none && (session.clientState.subState == 7 || session.clientState.subState == 6)) {
            logger.info("CatchError 24 OldState = ${session.clientState.state},OldSubState = ${session.clientState.subState}")
            session.closeAllAndShowState(session.clientState.state, session.clientState.subState)
            return
        }

        // This check and the pause check below are separate ifs, so with state 0 a paused trip
        // also opens the address chooser before it is stopped.
        if (meterStatus == TripTracker.TripStatus.active || session.clientState.state == 0) {
            val adrList = AddressRecord.packToStr(
                    session.clientState.order.addressList, Base64Coder.getInstance())
            val intent = Intent(baseContext, frmChooseAddress::class.java)
                    .putExtra("adrlist", adrList)
            startActivity(intent)
        }

        if (meterStatus == TripTracker.TripStatus.pause) {
            setConnectFormFlags(false)
            // A fresh trip token is saved before the trip is finished. onFiscalClick checks pending trip data
            // under the saved token (loadTripToken).
            prefs.saveTripToken(UUID.randomUUID().toString())
            // After finishNow, the sound player gets baseCost, finalCost and the tariff's sounds,
            // and updateDisplay redraws the finished figures at once instead of waiting for the
            // next tick.
            gpsMeter.finishNow()
            soundPlayer.announceCostAsync(
                    gpsMeter.baseCost,
                    gpsMeter.finalCost,
                    session.prefs.getCurrencyCode(),
                    gpsMeter.tariff?.taxometrSounds)
            updateDisplay()
        }
        updateButtons()
    }

    fun onClickBtnMenu(view: View) {
        startActivity(Intent(baseContext, frmGpsMeterMenu::class.java))
    }

    /**
     * Acts on the right button by status: none runs the start checks, active pauses and shows the
     * paused label, and pause resumes with startNow; any other status only gets the closing
     * updateButtons.
     */
    fun onClickBtnRight(view: View?) {
        updateButtons()
        val status = meterStatus
        when (status) {
            TripTracker.TripStatus.none -> {

                if (!checkAddress()) {
                    return
                }

                val locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder(this@frmGPSMeter)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Включите GPS")
                        .setMessage("На вашем устройстве выключен GPS. Для продолжения работы включите его в настройках устройства.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                    return
                }
                // With idx -1, an empty tariff list does nothing, a single tariff is applied
                // directly, and several open frmButtonList, whose request code carries
                // waitTimeRequested to onActivityResult.
                if (gpsMeter.tarificator.idx == -1) {
                    val tariffs = prefs.getTariffList() as ArrayList<*>
                    if (tariffs.size != 0) {
                        if (tariffs.size == 1) {
                            val onlyTariff = (tariffs[0] as TaxometrTariff)
                            gpsMeter.applyTariff(onlyTariff)
                            resolveWaitMode()
                        } else {
                            startActivityForResult(Intent(this, frmButtonList::class.java),
                                    if (waitTimeRequested) this.requestWaitTariff else this.requestTariff)
                        }
                    }
                } else {
                    resolveWaitMode()
                }

                (findCachedView(ViewIds.txtCost) as TextView).setBackgroundColor(0)
            }

            TripTracker.TripStatus.active -> {
                setConnectFormFlags(true)
                gpsMeter.pauseTrip()
            }

            TripTracker.TripStatus.pause -> {
                setConnectFormFlags(false)
                gpsMeter.startNow()
            }
            else -> {
            }
        }
        updateButtons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG)
        super.onAttachedToWindow()

        // The theme is chosen from prefs.isDayTheme before setContentView builds the views.
        super.onCreate(savedInstanceState)
        if (prefs.isDayTheme()) {
            setTheme(StyleRes.DayTheme)
        } else {
            setTheme(StyleRes.NightTheme)
        }

        // autoRun comes from the launching intent and is acted on after the first redraw, near the
        // end of this method.
        autoRun = intent.getBooleanExtra("param_auto_run", false)

        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Window features must be requested before setContentView, as the platform requires.
        requestWindowFeature(Window.FEATURE_PROGRESS)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(Layouts.gpsMeter)
        (findCachedView(ViewIds.btnFiscal) as Button).setOnClickListener(fiscalListener)
        (findCachedView(ViewIds.btnLeft) as Button).setMaxLines(1)
        (findCachedView(ViewIds.btnRight) as Button).setMaxLines(1)
        // Read before updateDisplay changes the cost colour, so it holds the layout's own colour.
        defaultTextColor = (findCachedView(ViewIds.txtCost) as TextView).textColors.defaultColor
        (findCachedView(ViewIds.btnWaitMode) as Button).setOnClickListener(waitToggleListener)
        (findCachedView(ViewIds.btnTripPoint) as Button).setOnClickListener(tripPointListener)
        (findCachedView(ViewIds.btnWaitTime) as Button).setOnClickListener(rightListener)
        lastActivity = null
        soundPlayer = TaxiApplication.instance.soundPlayer
        // progressDialog must exist before taskRunner, which receives it.
        progressDialog = ProgressDialog(this)
        taskRunner = DialogTaskController(this, progressDialog!!)

        // Must come before updateDisplay, which dereferences movingDialog.
        createMovingDialog()

        // gpsMeter and meterStatus are set before updateDisplay or setConnectFormFlags read them.
        gpsMeter = session.gpsMeter
        meterStatus = gpsMeter.status

        val logo = gpsMeter.logoName
        val logoBitmap = loadRemoteLogo(logo)
        (findCachedView(ViewIds.imgLogo) as ImageView).setImageBitmap(logoBitmap)
        session.setLogo(logoBitmap)

        // A screen opened on a paused trip shows the paused label at once.
        if (meterStatus == TripTracker.TripStatus.pause) {
            setConnectFormFlags(true)
        }
        // statusBar must be built before updateDisplay calls refresh on it, and before onStart
        // registers it.
        statusBar = ShiftStatusView(this)

        (findCachedView(ViewIds.layoutStatusBar) as LinearLayout)
                .addView(statusBar)

        updateDisplay()
        updateButtons()
        startRefreshTimer()

        // With auto-run, the start flow runs as if the right button were pressed, after the timer
        // has started.
        if (autoRun)
            onClickBtnRight(null)

        screenBinder = NavigationAppAdapter.fromSession(this, session)
    }

    /**
     * Removes the status bar view, stops the refresh timer, closes both dialogs and cancels a
     * receipt task that is still pending.
     */
    override fun onDestroy() {
        super.onDestroy()

        (findCachedView(ViewIds.layoutStatusBar) as LinearLayout)
                .removeView(statusBar)

        val timer = refreshTimer
        timer?.cancel()

        if (freeWaitDialog != null)
            freeWaitDialog!!.dismiss()
        if (movingDialog != null)
            movingDialog!!.dismiss()
        val pendingTask = taskRunner!!.task
        if (pendingTask != null && !pendingTask.isCancelled)
            pendingTask.cancel(true)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returns true for home, back and search so these keys are consumed here; other keys get
        // the default handling.
        return if ((keyCode == KeyEvent.KEYCODE_HOME) ||
                (keyCode == KeyEvent.KEYCODE_BACK) ||
                (keyCode == KeyEvent.KEYCODE_SEARCH)) true else
            super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        soundPlayer.setEnabled(false)
    }

    override fun onStart() {
        // The battery receiver is registered in onStart and removed in onStop, so it is active
        // only while the screen is started.
        statusBar.registerBatteryReceiver(this)
        super.onStart()
    }

    override fun onStop() {
        statusBar.unregisterBatteryReceiver(this)
        super.onStop()
    }

    companion object
}
