/*
 * Handles a passport made of a series and a number, each checked separately against the
 * InputPassport spec and stored together as one JSON string. Validation can return up to two
 * messages. A blank required part turns the shared title red, while a badly formed part turns only
 * its own input red. getData converts both parts to integers and serialises them with Jackson;
 * setData reverses this and pads the numbers back to fixed widths.
 */
package app.label

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.ViewIds
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.result.PasportData
import rhen.taxiandroid.register.spec.InputPassport

class PassportField(context: Context, val descrView: InputPassport, attrs: AttributeSet? = null) : LinearLayout(context, attrs), FormElement {

    private val viewCache = mutableMapOf<Int, View>()

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(LayoutRes.passport_field, this)
    }

    override fun toPixels(context: Context, value: Int): Int {
        return super.toPixels(context, value)
    }

    private fun findView(id: Int): View? =
        viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    /**
     * All three views are reset because validate may have coloured the title, the series input or
     * the number input.
     */
    override fun resetHighlight() {
        (findView(ViewIds.series_edit) as EditText).setTextColor(Color.BLACK)
        (findView(ViewIds.passport_number_edit) as EditText).setTextColor(Color.BLACK)
        (findView(ViewIds.title_text) as TextView).setTextColor(Color.BLACK)
    }

    override fun validate(): String {
        val checkResult = mutableListOf<String>()
        val series = (findView(ViewIds.series_edit) as EditText).text.toString().trim()
        if( descrView.required && series == "") {
            checkResult.add("Серию паспорта, ")
            (findView(ViewIds.title_text) as TextView).setTextColor(Color.RED)
        } else
            if(series != "" && ! descrView.validSeries(series)) {
                checkResult.add("Серия паспорта введена некорректно, ")
                (findView(ViewIds.series_edit) as EditText).setTextColor(Color.RED)
            }
        // The number is checked whatever the result for the series, so both problems can be
        // reported in one pass.
        val number = (findView(ViewIds.passport_number_edit) as EditText).text.toString().trim()
        if( descrView.required && number == "") {
            checkResult.add("Номер паспорта, ")
            (findView(ViewIds.title_text) as TextView).setTextColor(Color.RED)
        } else
            if(number != "" && ! descrView.validNumber(number)) {
                checkResult.add("Номер паспорта введен некорректно, ")
                (findView(ViewIds.passport_number_edit) as EditText).setTextColor(Color.RED)
            }
        return checkResult.joinToString("")
    }

    /**
     * Both parts become Int before they are serialised, so leading zeros are dropped and series
     * 0123 is stored as 123. Any parse failure, such as an empty part or non-digit text, goes to
     * the catch, which sends an empty string instead of JSON.
     */
    override fun getData() = try {
            val pasportData = PasportData (
                (findView(ViewIds.series_edit) as EditText).text.toString().toInt(),
                (findView(ViewIds.passport_number_edit) as EditText).text.toString().toInt()
            )

        ElementData (
            descrView.id,
            ObjectMapper().registerKotlinModule().writeValueAsString(pasportData)
        )
    } catch (ex: Exception) {
        ElementData (
            descrView.id,
            ""
        )
    }

    fun setData(elementData: ElementData) {
        try {
            // A value that is not a String, or not valid PasportData JSON, reaches the empty catch
            // and leaves both inputs as they were. Otherwise the series is padded to 4 digits and
            // the number to 6, so 123 comes back as 0123.
            val pasportData = ObjectMapper().registerKotlinModule().readValue(elementData.data as String, PasportData::class.java)
            (findView(ViewIds.series_edit) as EditText).setText(pasportData.series.toString().padStart(4, '0'))
            (findView(ViewIds.passport_number_edit) as EditText).setText(pasportData.number.toString().padStart(6, '0'))
        } catch (ex: Exception) {}
    }

    fun setRemark(remark: String) {
        (findView(ViewIds.remark_text) as TextView).apply {
            setText(remark)
            visibility = View.VISIBLE
        }
    }

}
