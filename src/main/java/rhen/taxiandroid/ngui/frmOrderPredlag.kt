/*
 * Shows one incoming order to the driver, either a dispatched offer or a free order from the
 * session, and collects an accept or reject answer before closing. onCreate reads the "freeorder"
 * extra, colours the panels for the theme, fills the views from the chosen order record and then
 * starts a one-second countdown. Accepting goes through the frmMinuteList picker, rejecting an
 * offer goes through frmConfirmation, and reaching zero rejects on its own. Every answer passes
 * through decide, which sends it by the free-order or the offer path and then finishes the
 * activity.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.resources.ColorRes as Colors
import app.resources.DrawableRes as Drawables
import app.resources.LayoutRes as Layouts
import app.resources.NavigationAppAdapter
import app.resources.ViewIds

import app.settings.Base64Coder
import app.settings.ServerClock

import currency.Currency
import app.network.ServerException
import money.MoneyFormatter

import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.AbstractPacketSimpleResponse
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.PacketPredlagRequest
import rhen.taxiandroid.protocol.PacketPredlagResponseAcc

class frmOrderPredlag : BaseActivity() {

    /**
     * Server reply to the last sendPredlagResponse call; it is read only inside that method.
     */
    private var responseAcc: PacketPredlagResponseAcc? = null

    /**
     * Set by bindOrderData only in offer mode, so it stays null for free orders and the offer path
     * relies on freeOrder being false.
     */
    private var predlag: PacketPredlagRequest? = null

    /**
     * Comes from the "freeorder" extra and picks both the data source and the answer path.
     */
    private var freeOrder: Boolean = false

    private var timer: Timer? = null
    /**
     * True only for a scheduled order whose target time is not yet a full minute past;
     * predvarMinutes then holds the minutes left as text for frmMinuteList.
     */
    private var predvar: Boolean = false
    private var predvarMinutes: String = ""

    private var orderRec: OrderRecord? = null
    /**
     * Keeps the displayed free order so that takeFreeOrder sends the same record.
     */
    private var freeOrderRec: OrderRecord? = null

    private var presenter: NavigationAppAdapter? = null

    var viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Memoizes findViewById per activity instance; a miss is not stored, so an id absent from the
     * layout is looked up again on each call.
     */
    fun findViewCached(id: Int): View? {
        var v: View? = viewCache[id]
        if (v == null) {
            v = findViewById(id)
            if (v != null) {
                viewCache[id] = v
            }
        }
        return v
    }

    /**
     * Panels get the day panel colour unless the night theme is on; only then are the main layout
     * and the fine-info view recoloured, and in day theme they keep their layout colours.
     */
    private fun applyBackgrounds() {
        var back_gr_color: Int = getResources().getColor(Colors.panelDay)
        if (!prefs.isDayTheme()) {
            back_gr_color = getResources().getColor(Colors.panelNight)
            (findViewCached(ViewIds.layoutMain) as LinearLayout).setBackgroundColor(getResources().getColor(Colors.backgroundNight))
            (findViewCached(ViewIds.tvFineInfo) as TextView).setBackgroundColor(getResources().getColor(Colors.fineInfoNight))
        }
        (findViewCached(ViewIds.tvFio) as TextView).setBackgroundColor(back_gr_color)
        (findViewCached(ViewIds.tvComment) as TextView).setBackgroundColor(back_gr_color)
        (findViewCached(ViewIds.layoutCost) as LinearLayout).setBackgroundColor(back_gr_color)
        (findViewCached(ViewIds.tvTo) as TextView).setBackgroundColor(back_gr_color)
    }

    /**
     * Picks the order record, sets the countdown and fills the views. Most text views get the
     * order text appended to the label already in the layout, so running this twice on one layout
     * would duplicate the text.
     */
    private fun bindOrderData() {
        if (freeOrder) {
            freeOrderRec = session.freeOrder!!
            orderRec = freeOrderRec
            (findViewCached(ViewIds.btnCancel) as Button).text = "Назад"
            // Free orders always get a fixed 30-second countdown; offers use the server's timeOut
            // instead.
            timeLeft = 30
        } else {
            predlag = session.predlag
            orderRec = predlag!!.orderRecord
            timeLeft = predlag!!.timeOut.toInt()
        }

        // The region line appears only when the order's district differs from the driver's default
        // district.
        if (orderRec!!.idxDistrict != prefs.getDefaultDistrict().idx) {
            (findViewCached(ViewIds.tvRegion) as TextView).text = "Регион: " + prefs.getDistrictName(orderRec!!.idxDistrict)
            (findViewCached(ViewIds.tvRegion) as TextView).visibility = View.VISIBLE
        } else {
            (findViewCached(ViewIds.tvRegion) as TextView).visibility = View.GONE
        }

        predvar = orderRec!!.predvar

        // Long division truncates toward zero, giving whole minutes: a target 90 s ahead gives 1,
        // and one 30 s past gives 0. In that second case predvar stays true with "0" minutes, and
        // only a full minute or more in the past turns it off.
        val tdiff = (orderRec!!.targetTime.time - ServerClock.now().time) / (1000 * 60)
        if (tdiff < 0) {
            predvar = false
        } else {
            predvarMinutes = tdiff.toString()
        }

        (findViewCached(ViewIds.tvComment) as TextView).text = (findViewCached(ViewIds.tvComment) as TextView).text.toString() + orderRec!!.comment

        // Distance is in metres and shown in kilometres with at most one decimal, so 1500 becomes
        // "1.5км. " before the pickup address.
        if (orderRec!!.distance > 0) {
            (findViewCached(ViewIds.tvFrom) as TextView).text = (findViewCached(ViewIds.tvFrom) as TextView).text.toString() + (""+DecimalFormat("#.#").format(orderRec!!.distance/1000.0f)) +"км. "+ orderRec!!.from
        }
        else {
            (findViewCached(ViewIds.tvFrom) as TextView).text = (findViewCached(ViewIds.tvFrom) as TextView).text.toString() + orderRec!!.from
        }

        (findViewCached(ViewIds.tvTo) as TextView).text = (findViewCached(ViewIds.tvTo) as TextView).text.toString() + orderRec!!.to

        (findViewCached(ViewIds.tvPhoneCat) as TextView).text = (findViewCached(ViewIds.tvPhoneCat) as TextView).text.toString() + orderRec!!.phoneCat

        (findViewCached(ViewIds.tvFio) as TextView).text = (findViewCached(ViewIds.tvFio) as TextView).text.toString() + orderRec!!.fio

        if (predvar) {
            (findViewCached(ViewIds.tvPredvarTime) as TextView).visibility = View.VISIBLE
            val calendar = Calendar.getInstance()
            // The zone id is built with an explicit sign, so an offset of 3 gives "GMT+3" and -5
            // gives "GMT-5"; the hour and minute are read in that zone.
            calendar.timeZone = TimeZone.getTimeZone("GMT%+d".format(session.prefs.getTimeZoneOffset()))
            calendar.time = orderRec!!.targetTime
            (findViewCached(ViewIds.tvPredvarTime) as TextView).text =
                    (findViewCached(ViewIds.tvPredvarTime) as TextView).text.toString() + OrderRecord.normalize(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + OrderRecord.normalize(calendar.get(Calendar.MINUTE))
        } else {
            (findViewCached(ViewIds.tvPredvarTime) as TextView).visibility = View.GONE
        }

        // An icon is set only for ratings 1 to 5; any other positive value shows the views but
        // keeps the layout's image.
        if (orderRec!!.rating > 0) {
            (findViewCached(ViewIds.tvRatingTitle) as TextView).visibility = View.VISIBLE
            (findViewCached(ViewIds.ivRating) as ImageView).visibility = View.VISIBLE
            (findViewCached(ViewIds.tvRatingCount) as TextView).visibility = View.VISIBLE
            if (orderRec!!.rating == 1) {
                (findViewCached(ViewIds.ivRating) as ImageView).setImageResource(Drawables.rating1)
            }
            if (orderRec!!.rating == 2) {
                (findViewCached(ViewIds.ivRating) as ImageView).setImageResource(Drawables.rating2)
            }
            if (orderRec!!.rating == 3) {
                (findViewCached(ViewIds.ivRating) as ImageView).setImageResource(Drawables.rating3)
            }
            if (orderRec!!.rating == 4) {
                (findViewCached(ViewIds.ivRating) as ImageView).setImageResource(Drawables.rating4)
            }
            if (orderRec!!.rating == 5) {
                (findViewCached(ViewIds.ivRating) as ImageView).setImageResource(Drawables.rating5)
            }

            // the plural form of the word follows the last digit of the count
            val lastDigit: Int = orderRec!!.ratingCnt.toString().substring(orderRec!!.ratingCnt.toString().length - 1).toInt()
            // Starting at 10, which is outside 11..14, means counts up to 10 are judged by the
            // last digit alone; 112 yields 12 here and therefore "ок".
            var lastTwoDigits: Int = 10
            if (orderRec!!.ratingCnt > 10) {
                lastTwoDigits = orderRec!!.ratingCnt.toString().substring(orderRec!!.ratingCnt.toString().length - 2).toInt()
            }

            var countDef: String = ""
            // Ending picked by the last digit: 21 gives "ка", 22 gives "ки", 25 gives "ок"; the last
            // two digits 11..14 always give "ок".
            if (lastTwoDigits in 11..14) {
                countDef = " оцен" + "ок"
            } else if (lastDigit == 1) {
                countDef = " оцен" + "ка"
            } else if (lastDigit >= 2 && lastDigit <= 4) {
                countDef = " оцен" + "ки"
            } else {
                countDef = " оцен" + "ок"
            }
            (findViewCached(ViewIds.tvRatingCount) as TextView).text = "" + orderRec!!.ratingCnt + countDef
        } else {
            (findViewCached(ViewIds.tvRatingTitle) as TextView).visibility = View.GONE
            (findViewCached(ViewIds.ivRating) as ImageView).visibility = View.GONE
            (findViewCached(ViewIds.tvRatingCount) as TextView).visibility = View.GONE
        }

        // The fine-info line is hidden when the text is empty and shown with that text otherwise.
        if ("" == orderRec!!.fineInfo) {
            (findViewCached(ViewIds.tvFineInfo) as TextView).visibility = View.GONE
        } else {
            (findViewCached(ViewIds.tvFineInfo) as TextView).visibility = View.VISIBLE
            (findViewCached(ViewIds.tvFineInfo) as TextView).setText(orderRec!!.fineInfo)
        }

        // The cost panel's visibility is changed only for a known type with a positive amount;
        // otherwise it keeps its layout visibility. Approximate costs get the type's sign in front
        // of the formatted amount.
        val (cost, type) = orderRec!!.orderCostRecord
        if (type != OrderCostType.UNKNOWN) {
            if (cost > BigDecimal.ZERO) {
                val curr: Currency = Currency.fromCode(session.prefs.getCurrencyCode())
                val priceFormatter: MoneyFormatter = MoneyFormatter(curr)
                (findViewCached(ViewIds.layoutCost) as LinearLayout).visibility = View.VISIBLE
                var costText = priceFormatter.formatter().format(cost)
                if (type === OrderCostType.APPROXIMATE) {
                    costText = type.sign + costText
                }
                (findViewCached(ViewIds.tvCost) as TextView).text = costText
            }
        }
    }

    /**
     * Seconds left before an automatic rejection; bindOrderData sets it and the timer thread
     * counts it down.
     */
    private var timeLeft: Int = 0

    /**
     * The layout must be set before applyBackgrounds and bindOrderData look up views, and the
     * timer starts only after bindOrderData has set timeLeft.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(Layouts.orderPredlag)

        val extras = intent.extras!!

        freeOrder = extras.getBoolean("freeorder")

        applyBackgrounds()

        bindOrderData()

        timer = Timer()
        // The first tick fires at once and then every 1000 ms on the Timer's own thread, so the
        // label update is posted to the view. With timeLeft at 30, the label shows 30 down to 0
        // and the rejection goes out on the tick that reads 0.
        timer!!.schedule(object : TimerTask() {
            private fun updateTimerText(seconds: Int) {
                (findViewCached(ViewIds.tvTimer) as TextView).setText("Таймер: " + seconds + " сек.")
            }

            override fun run() {
                // The value is taken now, as the post runs after the decrement below.
                val seconds = timeLeft
                (findViewCached(ViewIds.tvTimer) as TextView).post { updateTimerText(seconds) }
                // The rejection is sent from the timer thread; a ServerException becomes a
                // message, and the activity finishes either way.
                if (timeLeft <= 0) {
                    try {
                        decide(false, 0)
                    } catch (e: ServerException) {
                        session.showMessage("Ошибка", "Ошибка отправки. " + e.message, 10)
                    }

                    finish()
                }
                timeLeft--
            }
        }, 0, 1000)

        presenter = NavigationAppAdapter.fromSession(this, session)
    }

    /**
     * Cancelling here stops further ticks, including any repeated timeout handling, once the
     * activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (timer != null) {
            timer!!.cancel()
        }
    }

    /**
     * Rejecting a free order sends nothing to the server and only closes the screen. Accepting
     * stops the countdown and sends takeFreeOrder with res narrowed to a byte, so only values in
     * -128..127 pass unchanged.
     */
    private fun finishFreeOrder(accepted: Boolean, res: Int) {
        if (accepted) {
            timer?.cancel()

            var resp: AbstractPacketSimpleResponse? = null
            resp = session.takeFreeOrder(freeOrderRec!!, res.toByte())
            // A null reply gets a generic error, and an unsuccessful one shows the server's
            // message.
            if (resp != null) {
                if (!resp.isSuccessful) {
                    session.showMessage("Ошибка", resp.message, 10)
                }
            } else {
                session.showMessage("Ошибка", "..", 10)
            }
        }

        finish()
    }

    /**
     * Sends the answer for the offer's record, reports a null or unsuccessful reply and then
     * finishes. A ServerException from the session skips the rest and reaches the caller, which
     * shows it.
     */
    @Throws(ServerException::class)
    private fun sendPredlagResponse(accepted: Boolean, res: Int) {
        timer?.cancel()

        responseAcc = session.sendPredlagResponse(predlag!!.orderRecord, accepted, res)
        if (responseAcc == null) {
            session.showMessage("Ошибка", "Ошибка отправки. ", 10)
        } else {
            if (!responseAcc!!.isSuccessful) {
                session.showMessage("Ошибка", "Ошибка. " + responseAcc!!.message, 10)
            }
        }

        // Scheduled offers skip the session service's accept and reject callbacks.
        if (!predvar) {
            if (accepted) {
                session.sessionService.onPredlagAccepted()
            } else {
                session.sessionService.onPredlagRejected()
            }
        }

        finish()
    }

    @Throws(ServerException::class)
    private fun decide(accepted: Boolean, res: Int) {
        if (freeOrder) {
            finishFreeOrder(accepted, res)
        } else {
            sendPredlagResponse(accepted, res)
        }
    }

    /**
     * Consuming Home and Back keeps the screen open, so it closes only through an answer or the
     * countdown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_BACK)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }



    private fun stopPredlagSound() {
        TaxiApplication.instance.soundPlayer.stopSiren()
    }

    private val MINUTE_REQUEST_CODE = 1
    private val CANCEL_REQUEST_CODE = 2

    /**
     * A result that is not RESULT_OK changes nothing, and the countdown keeps running. A picker OK
     * accepts with "minuteTime", falling back to 0 when it is missing; a confirmation OK rejects.
     * On success decide finishes the activity itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == MINUTE_REQUEST_CODE) {
            val minutes = data?.getIntExtra("minuteTime", 0)

            try {
                decide(true, minutes ?: 0)
            } catch (e: ServerException) {
                session.showMessage("Ошибка", "Ошибка отправки. " + e.message, 10)
                finish()
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == CANCEL_REQUEST_CODE) {
            try {
                decide(false, 0)
            } catch (e: ServerException) {
                session.showMessage("Ошибка", "Ошибка отправки. " + e.message, 10)
                finish()
            }
        }
    }

    /**
     * Offers stop the siren first, and free orders have none to stop. A scheduled order passes the
     * minutes until its target and a zero arrival time; otherwise the record's arrival minutes are
     * passed, read again from the session.
     */
    fun onClickBtnAccept(view: View) {
        if (!freeOrder) {
            stopPredlagSound()
        }

        val intent = Intent(baseContext, frmMinuteList::class.java)

        if (predvar) {
            intent.putExtra(frmMinuteList.getPredVarKey(), true)
            intent.putExtra(frmMinuteList.getPredVarTimeKey(), predvarMinutes)
            intent.putExtra(frmMinuteList.getArrivingTimeKey(), BigDecimal.ZERO.toString())
        } else {

            var arrivingTime = BigDecimal.ZERO

            if (freeOrder) {
                val orderRecord = session.freeOrder!!
                // A missing arrival time throws here, before the picker opens.
                arrivingTime = orderRecord.arrivingTimeMinutes!!
            } else {
                val orderRecord = session.predlag.orderRecord
                arrivingTime = orderRecord.arrivingTimeMinutes!!
            }

            intent.putExtra(frmMinuteList.getPredVarKey(), false)
            intent.putExtra(frmMinuteList.getPredVarTimeKey(), "")
            intent.putExtra(frmMinuteList.getArrivingTimeKey(), arrivingTime.toString())
        }

        startActivityForResult(intent, MINUTE_REQUEST_CODE)
    }



    /**
     * A free order is rejected at once and any ServerException is ignored. An offer stops the
     * siren and asks for confirmation first, passing along the fine info to show.
     */
    fun onClickBtnCansel(view: View) {
        if (freeOrder) {
            try {
                decide(false, 0)
            } catch (e: ServerException) {
            }

        } else {
            stopPredlagSound()

            val closeForm = Intent().setClass(this, frmConfirmation::class.java)
                    .putExtra("namebutton", "ОТКАЗ")
                    .putExtra("text", "ВЫ УВЕРЕНЫ ?")
                    .putExtra("iconid", Drawables.iconConfirm)
                    .putExtra("visiblebtn", true)
            closeForm.putExtra("fineinfo", orderRec!!.fineInfo)
            startActivityForResult(closeForm, CANCEL_REQUEST_CODE)
        }
    }

    fun onClickBtnMap(view: View) {
        // The address list is packed into one string with Base64Coder for frmChooseAddress. This
        // screen stays open and its countdown keeps running.
        val adrList = AddressRecord.packToStr(orderRec!!.addressList, Base64Coder.getInstance())

        val chooseAddress = Intent(baseContext, frmChooseAddress::class.java).putExtra("adrlist", adrList)
        startActivity(chooseAddress)
    }
}
