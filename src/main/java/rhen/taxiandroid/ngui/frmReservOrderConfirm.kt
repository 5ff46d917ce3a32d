/*
 * Shows the reserved order held in the session's client state and lets the user accept it or
 * decline it. onCreate loads the layout, sets button labels, applies day or night colors, notifies
 * the session service, and then reads the order and fills the views. Most fields are filled by
 * appending order values to the text the layout already holds, so filling must happen once per
 * created view. Declining goes through frmConfirmation, and the order is cancelled only if that
 * screen returns RESULT_OK. Home and back keys are consumed.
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
import app.resources.ColorRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ViewIds
import app.settings.Base64Coder
import currency.Currency
import money.MoneyFormatter
import rhen.taxiandroid.protocol.AddressRecord
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.TimeZone

class frmReservOrderConfirm : BaseActivity() {

    /**
     * Maps view ids to views already found by findView. Only non-null lookups are stored, so an id
     * with no view is searched again on every call.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Assigned in onCreate from session.clientState before fillOrderDetails reads it; any access
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var order: OrderRecord
    /**
     * Tags the frmConfirmation launch so that onActivityResult acts only on that screen's result.
     */
    private val requestCode = 1 // код запроса типа действия


    /**
     * Night theme uses the night field color and also recolors the main, header and fine-info
     * backgrounds. Day theme sets only the header text color and main background. In both cases
     * the four field views get the chosen field color.
     */
    private fun applyColors() {
        var color = resources.getColor(ColorRes.dayFieldBackground)
        if (!prefs.isDayTheme()) {
            color = resources.getColor(ColorRes.nightFieldBackground)
            (findView(ViewIds.layoutMain) as LinearLayout).setBackgroundColor(resources.getColor(ColorRes.nightScreenBackground))
            (findView(ViewIds.tvHeader) as TextView).setBackgroundColor(resources.getColor(ColorRes.nightHeaderBackground))
            (findView(ViewIds.tvFineInfo) as TextView).setBackgroundColor(resources.getColor(ColorRes.nightHeaderBackground))
        }else{
            (findView(ViewIds.tvHeader) as TextView).setTextColor(resources.getColor(ColorRes.nightScreenBackground))
            (findView(ViewIds.layoutMain) as LinearLayout).setBackgroundColor(resources.getColor(ColorRes.dayScreenBackground))
        }

        (findView(ViewIds.tvFio) as TextView).setBackgroundColor(color)
        (findView(ViewIds.tvComment) as TextView).setBackgroundColor(color)
        (findView(ViewIds.layoutCost) as LinearLayout).setBackgroundColor(color)
        (findView(ViewIds.tvTo) as TextView).setBackgroundColor(color)
    }

    private fun fillOrderDetails() {
        // The region line appears only when the order's district differs from the default
        // district.
        if (order.idxDistrict != prefs.getDefaultDistrict().idx) {
            val region = findView(ViewIds.tvRegion) as TextView
            region.text = "Регион: " + prefs.getDistrictName(order.idxDistrict)
            (findView(ViewIds.tvRegion) as TextView).visibility = View.VISIBLE
        } else {
            (findView(ViewIds.tvRegion) as TextView).visibility = View.GONE
        }
        (findView(ViewIds.tvComment) as TextView).text = (findView(ViewIds.tvComment) as TextView).text.toString() + order.comment
        // A positive distance is divided by 1000 and shown with one decimal before the from
        // address, so 1500 gives "1.5км. ". Zero or negative distance shows the address alone.
        if (order.distance > 0) {
            (findView(ViewIds.tvFrom) as TextView).text = (findView(ViewIds.tvFrom) as TextView).text.toString() +
                    DecimalFormat("#.#").format(order.distance / 1000.0f) + "км. " + order.from
        } else {
            (findView(ViewIds.tvFrom) as TextView).text = (findView(ViewIds.tvFrom) as TextView).text.toString() + order.from
        }
        (findView(ViewIds.tvTo) as TextView).text = (findView(ViewIds.tvTo) as TextView).text.toString() + order.to
        (findView(ViewIds.tvPhone) as TextView).text = (findView(ViewIds.tvPhone) as TextView).text.toString() + order.phoneCat
        (findView(ViewIds.tvFio) as TextView).text = (findView(ViewIds.tvFio) as TextView).text.toString() + order.fio

        val dfr = SimpleDateFormat("dd.MM.yyyy HH:mm")
        // The "%+d" format always writes a sign, so offset 3 gives "GMT+3" and offset -2 gives
        // "GMT-2".
        dfr.timeZone = TimeZone.getTimeZone("GMT%+d".format((applicationContext as TaxiApplication).prefs.getTimeZoneOffset()))
        (findView(ViewIds.tvTime) as TextView).text = (findView(ViewIds.tvTime) as TextView).text.toString() + dfr.format(order.finishOrderTime)
        if (order.rating > 0) {
            (findView(ViewIds.tvRatingLabel) as TextView).visibility = View.VISIBLE
            (findView(ViewIds.ivRating) as ImageView).visibility = View.VISIBLE
            (findView(ViewIds.tvRatingCount) as TextView).visibility = View.VISIBLE
            // Only ratings 1 to 5 pick an image; any other positive rating leaves the layout's
            // image unchanged.
            if (order.rating == 1) (findView(ViewIds.ivRating) as ImageView).setImageResource(DrawableRes.rating1)
            if (order.rating == 2) (findView(ViewIds.ivRating) as ImageView).setImageResource(DrawableRes.rating2)
            if (order.rating == 3) (findView(ViewIds.ivRating) as ImageView).setImageResource(DrawableRes.rating3)
            if (order.rating == 4) (findView(ViewIds.ivRating) as ImageView).setImageResource(DrawableRes.rating4)
            if (order.rating == 5) (findView(ViewIds.ivRating) as ImageView).setImageResource(DrawableRes.rating5)
            var textRating = ""
            // Takes the last digit of ratingCnt, so 21 gives 1 and 3 gives 3.
            val singleSeparate = Integer.toString(order.ratingCnt)
            val lc = singleSeparate.substring(Integer.toString(order.ratingCnt).length - 1)
            val lcInteger = Integer.parseInt(lc)
            var llcInteger = 0
            // The last two digits are parsed only above 10, otherwise they stay 0. So 21 gives
            // "оценка", 3 gives "оценки", and 12 and 111 both give "оценок".
            if (order.ratingCnt > 10) {
                val dcString = Integer.toString(order.ratingCnt)
                val llc = dcString.substring(Integer.toString(order.ratingCnt).length - 2)
                llcInteger = Integer.parseInt(llc)
            }
            // 11..14 take the plural form regardless of the last digit
            if (lcInteger == 1 && llcInteger != 11) {
                textRating = " оцен" + "ка"
            } else if (lcInteger in 2..4 && llcInteger !in 12..14) {
                textRating = " оцен" + "ки"
            } else {
                textRating = " оцен" + "ок"
            }
            (findView(ViewIds.tvRatingCount) as TextView).text = "" + order.ratingCnt + textRating
        } else {
            (findView(ViewIds.tvRatingLabel) as TextView).visibility = View.GONE
            (findView(ViewIds.ivRating) as ImageView).visibility = View.GONE
            (findView(ViewIds.tvRatingCount) as TextView).visibility = View.GONE
        }
        // Fine info is hidden only when it equals the empty string exactly.
        if ("" == order.fineInfo) {
            (findView(ViewIds.tvFineInfo) as TextView).visibility = View.GONE
        } else {
            (findView(ViewIds.tvFineInfo) as TextView).visibility = View.VISIBLE
            (findView(ViewIds.tvFineInfo) as TextView).text = order.fineInfo
        }

        showOrderCost()
    }


    private fun showOrderCost() {
        val orderCost = order.orderCostRecord
        // Destructures the cost record into its value and its cost type.
        val (costValue, costType) = orderCost

        // The cost layout is made visible only for a known type with a value above zero; otherwise
        // it keeps its layout visibility.
        if (costType != OrderCostType.UNKNOWN && costValue > BigDecimal.ZERO) {

            val currency = Currency.fromCode(session.prefs.getCurrencyCode())
            val moneyFormatter = MoneyFormatter(currency)

            (findView(ViewIds.layoutCost) as LinearLayout).visibility = View.VISIBLE

            var costStr = moneyFormatter.formatter().format(costValue)

            // Approximate costs are prefixed with the cost type's sign before the formatted
            // amount.
            if (costType == OrderCostType.APPROXIMATE)
                costStr = costType.sign + costStr

            (findView(ViewIds.tvCost) as TextView).text = costStr
        }
    }

    /**
     * Returns null when the id is absent from the content view. Callers cast with a non-null "as",
     * so an absent id fails at the cast.
     */
    fun findView(id: Int): View? {
        var view: View? = viewCache[id]
        if (view == null) {
            view = findViewById<View?>(id)

            if (view != null)
                viewCache[id] = view
        }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancel result from the confirmation screen leaves the reserved order in place.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            session.cancelPredvar()
        }
    }

    // Подтвердить
    fun onClickBtnAccept(view: View) {
        // Any exception from accepting is printed and shown to the user through the session's
        // message.
        try {
            session.successPredvar()
        } catch (e: Exception) {
            e.printStackTrace()
            session.showMessage("Ошибка", "Ошибка. " + e.message, 10)
        }
    }

    // Отказ
    fun onClickBtnCansel(view: View) {
        // The confirmation screen receives its button label, question, icon, the visiblebtn flag
        // and the order's fine info as extras.
        startActivityForResult(Intent(this, frmConfirmation::class.java)
                .putExtra("namebutton", "ОТКАЗ")
                .putExtra("text", "ВЫ УВЕРЕНЫ ?").putExtra("iconid", DrawableRes.iconCancel)
                .putExtra("visiblebtn", true).putExtra("fineinfo", order.fineInfo), requestCode)
    }

    fun onClickBtnMap(view: View) {
        // The order's addresses are packed into one string with Base64Coder and passed to
        // frmChooseAddress as "adrlist".
        val stringAdr = AddressRecord.packToStr(order.addressList, Base64Coder.getInstance())
        val intent = Intent(baseContext, frmChooseAddress::class.java).putExtra("adrlist", stringAdr)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.frm_reserv_order_confirm)

        (findView(ViewIds.btnCancel) as Button).text = "Отказ"
        (findView(ViewIds.btnAccept) as Button).text = "Подтвердить"

        // Colors are applied before the texts are filled, and the header and field views are
        // already in viewCache at that point.
        applyColors()

        session.sessionService.onReservOrderShown()
        // The order must be assigned before fillOrderDetails, which reads it throughout.
        order = session.clientState.order
        fillOrderDetails()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes home and back, so these keys cannot leave this screen.
        return if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)
    }

}
