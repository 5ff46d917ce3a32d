/*
 * Shows one reservation order with a countdown and lets the driver book it, refuse it or leave.
 * onCreate reads the "freeorder" extra and takes the order either from the session's free
 * reservation order or from the current offer. It then fills the views and starts a one-second
 * Timer. The buttons either answer at once or open frmConfirmation, whose RESULT_OK comes back
 * through onActivityResult. Answers to the server go through sendOrderAnswer, which ends the
 * screen. The handlers and the timer thread share freeOrder, takenReserve and secondsLeft.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.math.BigDecimal
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import app.network.ServerException
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord

import app.settings.Base64Coder
import currency.Currency
import money.MoneyFormatter
import res.R

class frmReservOrderPredlag : BaseActivity() {

    /**
     * Set in onCreate before bindOrderRecord and the timer start, and every handler reads it, so
     * nothing may touch it earlier.
     */
    private lateinit var orderRec: OrderRecord
    private var timer: Timer? = null
    /**
     * Countdown shown by the timer: 30 for a free order, or the offer's timeOut otherwise. The
     * timer task reads it and decrements it once a second.
     */
    private var secondsLeft = 0
    /**
     * True when the order is already reserved by this driver; the accept button then acts as a
     * refusal.
     */
    private var takenReserve = false
    /**
     * Chooses between the free reservation order flow (take or cancel the reservation) and the
     * offer flow (answer the offer).
     */
    private var freeOrder = false
    /**
     * Request codes passed to frmConfirmation; onActivityResult maps them back to refuse (1) or
     * accept (2).
     */
    private val cancelRequestCode = 1
    private val acceptRequestCode = 2

    /**
     * Throws ServerException from the session calls to its caller, and then it neither sets a
     * result nor finishes, so every caller catches it and finishes itself.
     */
    @Throws(ServerException::class)
    private fun sendOrderAnswer(cancelOrder: Boolean) {
        // A free order uses the reservation take/cancel calls, while an offer sends one response
        // whose accept flag is the inverse of cancelOrder.
        if (freeOrder) {
            if (cancelOrder) {
                val packet = session.cancelReservOrder(orderRec)
                if (!packet.isSuccessful) {
                    session.showMessage("Ошибка", packet.message, 10)
                }
            } else {
                val packet = session.takeReservOrder(orderRec)
                if (!packet.isSuccessful) {
                    session.showMessage("Ошибка", packet.message, 10)
                }
            }
        } else {
            val packet = session.sendPredlagResponse(orderRec, !cancelOrder, 0)
            if (!packet.isSuccessful) {
                session.showMessage("Ошибка", "Ошибка. " + packet.message, 10)
            } else if (cancelOrder) {
                // The session service is told of the refusal or acceptance only when the server
                // reported success; a failed answer only shows the message.
                session.sessionService.onOrderRefused()
            } else {
                session.sessionService.onOrderAccepted()
            }
        }
        // Reached after success and after a reported failure alike, so the caller always gets
        // RESULT_OK and the screen closes once a server reply has arrived.
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * Night colours are the default, and the day theme overrides them. The day branch also
     * recolours the title and fine-info backgrounds, and the night branch recolours only the title
     * text and its layout.
     */
    private fun applyColorScheme() {
        var tavLayColor = resources.getColor(R.color.tavLayNight)
        if (prefs.isDayTheme()) {
            tavLayColor = resources.getColor(R.color.tavLayDay)
            findViewById<LinearLayout>(R.id.layTitle).setBackgroundColor(resources.getColor(R.color.titleAccent))
            findViewById<TextView>(R.id.tvTitle).setBackgroundColor(resources.getColor(R.color.titleDay))
            findViewById<TextView>(R.id.tvFineInfo).setBackgroundColor(resources.getColor(R.color.titleDay))
        } else {
            findViewById<TextView>(R.id.tvTitle).setTextColor(resources.getColor(R.color.titleAccent))
            findViewById<LinearLayout>(R.id.layTitle).setBackgroundColor(resources.getColor(R.color.titleNight))
        }
        findViewById<TextView>(R.id.tvFio).setBackgroundColor(tavLayColor)
        findViewById<TextView>(R.id.tvComment).setBackgroundColor(tavLayColor)
        findViewById<LinearLayout>(R.id.layOrderCost).setBackgroundColor(tavLayColor)
        findViewById<TextView>(R.id.tvTo).setBackgroundColor(tavLayColor)
    }

    /**
     * Each text field appends the order value to the label text that the layout already holds, so
     * running this twice on the same views would duplicate the values.
     */
    private fun bindOrderRecord(orderRec: OrderRecord) {
        // The region line appears only for orders from a district other than the driver's default
        // one.
        if (orderRec.idxDistrict != prefs.getDefaultDistrict().idx) {
            findViewById<TextView>(R.id.tvRegion).text =
                    "Регион: " + prefs.getDistrictName(orderRec.idxDistrict)
            findViewById<TextView>(R.id.tvRegion).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvRegion).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tvComment).text = findViewById<TextView>(R.id.tvComment).text.toString() + orderRec.comment
        // Distance is in metres and is shown in kilometres with at most one decimal. For example,
        // 1500 gives "1.5км." and 2000 gives "2км.". A zero or negative distance shows only the
        // address.
        if (orderRec.distance > 0) {
            findViewById<TextView>(R.id.tvFrom).text = (findViewById<TextView>(R.id.tvFrom).text.toString() + DecimalFormat("#.#")
                    .format((orderRec.distance / 1000.0f).toDouble()) + "км. " + orderRec.from)
        } else {
            findViewById<TextView>(R.id.tvFrom).text = findViewById<TextView>(R.id.tvFrom).text.toString() + orderRec.from
        }
        findViewById<TextView>(R.id.tvTo).text = findViewById<TextView>(R.id.tvTo).text.toString() + orderRec.to
        findViewById<TextView>(R.id.tvPhoneCat).text = findViewById<TextView>(R.id.tvPhoneCat).text.toString() + orderRec.phoneCat
        findViewById<TextView>(R.id.tvFio).text = findViewById<TextView>(R.id.tvFio).text.toString() + orderRec.fio
        val df: DateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")
        val prefs = (applicationContext as TaxiApplication).prefs
        // The offset is signed, e.g. 3 gives GMT+3 and -3 gives GMT-3.
        df.timeZone = TimeZone.getTimeZone("GMT%+d".format(prefs.getTimeZoneOffset()))
        findViewById<TextView>(R.id.tvFinishTime).text = findViewById<TextView>(R.id.tvFinishTime).text.toString() + df.format(orderRec.finishOrderTime)
        val rating = orderRec.rating
        // A rating from 1 to 5 selects the matching star drawable. Any other positive value leaves
        // the image at whatever the layout set.
        if (rating > 0) {
            findViewById<TextView>(R.id.tvRatingLabel).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgRating).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvRatingCount).visibility = View.VISIBLE
            if (rating == 1) {
                findViewById<ImageView>(R.id.imgRating).setImageResource(R.drawable.ic_star_1)
            }
            if (rating == 2) {
                findViewById<ImageView>(R.id.imgRating).setImageResource(R.drawable.ic_star_2)
            }
            if (rating == 3) {
                findViewById<ImageView>(R.id.imgRating).setImageResource(R.drawable.ic_star_3)
            }
            if (rating == 4) {
                findViewById<ImageView>(R.id.imgRating).setImageResource(R.drawable.ic_star_4)
            }
            if (rating == 5) {
                findViewById<ImageView>(R.id.imgRating).setImageResource(R.drawable.ic_star_5)
            }
            val cnt = orderRec.ratingCnt
            val countStr = cnt.toString()
            // ost is the last decimal digit of the rating count, and ost2 is its last two digits,
            // computed only for counts above 10.
            val ost = countStr.substring(orderRec.ratingCnt.toString().length - 1).toInt()
            var ost2 = 0
            if (orderRec.ratingCnt > 10) {
                val countStr2 = orderRec.ratingCnt.toString()
                ost2 = countStr2.substring(orderRec.ratingCnt.toString().length - 2).toInt()
            }
            var ending = ""
            // Russian plural of the count: 11 to 14 in the last two digits take "оценок", a last
            // digit of 1 takes "оценка", and 2 to 4 take "оценки". For example, 21 gives "оценка",
            // 12 gives "оценок", 3 gives "оценки" and 10 gives "оценок".
            ending = if (ost2 in 11..14) {
                " оцен" + "ок"
            } else if (ost == 1) {
                " оцен" + "ка"
            } else if (ost in 2..4) {
                " оцен" + "ки"
            } else {
                " оцен" + "ок"
            }
            findViewById<TextView>(R.id.tvRatingCount).text = orderRec.ratingCnt.toString() + ending
        } else {
            findViewById<TextView>(R.id.tvRatingLabel).visibility = View.GONE
            findViewById<ImageView>(R.id.imgRating).visibility = View.GONE
            findViewById<TextView>(R.id.tvRatingCount).visibility = View.GONE
        }
        // An empty fineInfo hides the fine line. The same empty check in onClickBtnAccept decides
        // whether confirmation is needed.
        if ("" == orderRec.fineInfo) {
            findViewById<TextView>(R.id.tvFineInfo).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvFineInfo).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvFineInfo).text = orderRec.fineInfo
        }
        // For a free order the cancel button only leaves the screen, so it reads as "back" rather
        // than a refusal.
        if (freeOrder) {
            findViewById<Button>(R.id.btnCancel).text = "Назад"
        } else {
            findViewById<Button>(R.id.btnCancel).text = "Отказ"
        }
        showOrderCost()
    }

    private fun stopPredlagSound() {
        TaxiApplication.instance.soundPlayer.stopSiren()
    }

    private fun showOrderCost() {
        val orderCostRecord = orderRec.orderCostRecord

        // The cost block is hidden when the cost type is unknown or the amount is zero or
        // negative.
        if (orderCostRecord.orderCostType == OrderCostType.UNKNOWN
                || orderCostRecord.cost <= BigDecimal.ZERO) {
            findViewById<LinearLayout>(R.id.layOrderCost).visibility = View.GONE
            return
        }

        val currency = Currency.fromCode(session.prefs.getCurrencyCode())

        val moneyFormatter = MoneyFormatter(currency)
        findViewById<LinearLayout>(R.id.layOrderCost).visibility = View.VISIBLE
        val formatter = moneyFormatter.formatter()
        var orderSum = formatter.format(orderCostRecord.cost)
        // An approximate cost is prefixed with its type's sign so the driver sees it is an
        // estimate.
        if (orderCostRecord.orderCostType == OrderCostType.APPROXIMATE) {
            orderSum = orderCostRecord.orderCostType.sign + orderSum
        }
        findViewById<TextView>(R.id.tvOrderCost).text = orderSum
    }

    /**
     * Only RESULT_OK from the confirmation screen triggers an answer. Any other result leaves this
     * screen open with nothing sent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && requestCode == cancelRequestCode) {
            try {
                sendOrderAnswer(true)
            } catch (e: ServerException) {
                e.printStackTrace()
                session.showMessage("Ошибка", e.message, 10)
                finish()
            }

        }

        if (resultCode == RESULT_OK && requestCode == acceptRequestCode) {
            try {
                sendOrderAnswer(false)
            } catch (e: ServerException) {
                e.printStackTrace()
                session.showMessage("Ошибка", e.message, 10)
                finish()
            }

        }
    }

    /**
     * Off-sound is needed only for offers, since a free order has no siren. The countdown is
     * stopped before any answer so the timer cannot send an automatic refusal at the same time.
     */
    fun onClickBtnAccept(view: View) {
        if (!freeOrder) {
            stopPredlagSound()
        }

        timer?.cancel()
        // With no fine attached and no reservation held yet, booking is sent at once without
        // confirmation. A held reservation, or any fine, always goes through frmConfirmation.
        if ("" == orderRec.fineInfo) {
            if (!takenReserve) {
                try {
                    sendOrderAnswer(takenReserve)
                } catch (e: ServerException) {
                    session.showMessage("Ошибка", e.message, 10)
                    finish()
                }

                return
            }
        }
        var intent = Intent(this, frmConfirmation::class.java)
                .putExtra("text", "ВЫ УВЕРЕНЫ?").putExtra("iconid", R.drawable.ic_ok)
                .putExtra("visiblebtn", true)
        intent = intent.putExtra("fineinfo", orderRec.fineInfo)
        // An already reserved order turns this button into a refusal, sent under
        // cancelRequestCode. Otherwise a booking confirmation is sent under acceptRequestCode.
        if (takenReserve) {
            intent.putExtra("namebutton", "ОТКАЗ").putExtra("iconid", R.drawable.ic_cancel)
            startActivityForResult(intent, cancelRequestCode)
        } else {
            intent.putExtra("namebutton", "ЗАБРОНИРОВАТЬ ЗАКАЗ").putExtra("iconid", R.drawable.ic_check)
            startActivityForResult(intent, acceptRequestCode)
        }
    }

    /**
     * For a free order this just closes the screen without telling the server. For an offer it
     * stops the siren and asks for confirmation before refusing.
     */
    fun onClickBtnCansel(view: View) {
        if (freeOrder) {
            finish()
        } else {
            stopPredlagSound()

            var intent = Intent(this, frmConfirmation::class.java)
                    .putExtra("text", "ВЫ УВЕРЕНЫ ?").putExtra("iconid", R.drawable.ic_ok)
                    .putExtra("visiblebtn", true)
            intent = intent.putExtra("fineinfo", orderRec.fineInfo)
                    .putExtra("namebutton", "ОТКАЗ")
            startActivityForResult(intent, cancelRequestCode)
        }
    }

    fun onClickBtnMap(view: View) {
        // The order's addresses are packed into one Base64 string, because the address screen
        // receives them as a single extra.
        val b64 = AddressRecord.packToStr(orderRec.addressList, Base64Coder.getInstance())
        val intent = Intent(baseContext, frmChooseAddress::class.java)
        intent.putExtra("adrlist", b64)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_reserv_order_predlag)
        findViewById<TextView>(R.id.tvTitle).text = "БРОНИРОВАНИЕ ЗАКАЗА"
        val extras = intent.extras
        // The "freeorder" extra must be present, since the extras bundle is dereferenced with !!.
        freeOrder = extras!!.getBoolean("freeorder")
        applyColorScheme()
        if (freeOrder) {
            orderRec = session.reservOrder
            secondsLeft = 30
        } else {
            val predlag = session.predlag
            orderRec = predlag.orderRecord
            secondsLeft = predlag.timeOut
        }
        // The accept button label follows takenReserve ("Отказ" when already reserved) before the
        // rest of the views are filled.
        takenReserve = orderRec.takenreserve
        if (takenReserve) {
            findViewById<Button>(R.id.btnAccept).text = "Отказ"
        } else {
            findViewById<Button>(R.id.btnAccept).text = "Бронь"
        }
        bindOrderRecord(orderRec)
        timer = Timer()
        // Runs first at once and then every 1000 ms on the Timer's own thread. For example, with a
        // timeOut of 3 it shows 3, 2, 1 and 0. At 0 an offer is refused automatically and a free
        // order just closes.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // View updates must run on the UI thread, so the text is posted rather than set
                // from the timer thread. The count is read here, as the post runs after the
                // decrement below.
                val seconds = secondsLeft
                findViewById<TextView>(R.id.tvTimer).post {
                    findViewById<TextView>(R.id.tvTimer).text =
                            "Таймер: $seconds сек."
                }

                if (secondsLeft == 0) {
                    if (freeOrder) {
                        finish()
                    } else {
                        try {
                            sendOrderAnswer(true)
                        } catch (e: ServerException) {
                            e.printStackTrace()
                            session.showMessage("Ошибка", e.message, 10)
                        }

                        finish()
                    }
                }
                // The count goes below zero only if the task keeps running after the finish at 0,
                // and then each further tick calls finish again until onDestroy cancels the timer.
                if (secondsLeft < 0) finish()
                secondsLeft--
            }
        }, 0, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops the timer thread from acting on a destroyed screen.
        timer?.cancel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Home and Back are swallowed, so the screen can be left only through its buttons or the
        // countdown.
        return if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)
    }

}
