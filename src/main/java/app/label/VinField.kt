/*
 * Collects a vehicle VIN and checks it against the InputVehicleVin spec, using the input's own
 * hint as the field name in messages. A blank required field turns the hint red, since the hint is
 * what shows while the input is empty. A filled-in VIN that the spec rejects turns the entered
 * text red instead, and resetHighlight undoes both. getData sends the text exactly as typed.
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
import java.util.Locale
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputVehicleVin

class VinField(context: Context, val descrView: InputVehicleVin, attrs: AttributeSet? = null) : LinearLayout(context, attrs), FormElement {

    private val viewCache = mutableMapOf<Int, View>()

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(LayoutRes.vin_field, this)
    }

    override fun toPixels(context: Context, value: Int): Int {
        return super.toPixels(context, value)
    }

    /**
     * Views that are found are cached by id, and an id that is not found is looked up again each
     * time.
     */
    private fun findView(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }

    override fun resetHighlight() {
        (findView(ViewIds.vin_edit) as EditText).apply {
            setHintTextColor(Color.GRAY)
            setTextColor(Color.BLACK)
        }
    }

    override fun validate(): String =
        mutableListOf<String>().let {
            // Validation sees a trimmed copy, upper-cased in the default locale, so " abc " is
            // checked as "ABC". getData still sends the original text.
            val vin = (findView(ViewIds.vin_edit) as EditText).text.toString().trim().uppercase(Locale.getDefault())
            if( descrView.required && vin == "") {
                it.add("${(findView(ViewIds.vin_edit) as EditText).hint}, ")
                (findView(ViewIds.vin_edit) as EditText).setHintTextColor(Color.RED)
            } else
                if(vin != "" && ! descrView.valid(vin)) {
                    (findView(ViewIds.vin_edit) as EditText).setTextColor(Color.RED)
                    // With a hint of VIN, this gives "VIN введен некорректно, ".
                    it.add("""${(findView(ViewIds.vin_edit) as EditText).hint} введен некорректно, """)
                }
            it.joinToString("")
        }


    override fun getData() = ElementData(
        descrView.id,
        (findView(ViewIds.vin_edit) as EditText).text.toString()
    )

    /**
     * Data that is null or not text empties the input.
     */
    fun setData(elementData: ElementData) {
        (findView(ViewIds.vin_edit) as EditText).setText(elementData.data as? CharSequence ?: "")
    }

    fun setRemark(remark: String) {
        (findView(ViewIds.remark_text) as TextView).apply {
            setText(remark)
            visibility = View.VISIBLE
        }
    }

}
