/*
 * Shows one consent checkbox labelled from the CheckAgree spec and makes it mandatory. Validation
 * fails until the box is ticked: the label turns red and a message naming that label is returned,
 * and resetHighlight turns it back to black. The checked state goes out and comes back as
 * ElementData that holds the spec id and a Boolean. All view lookups go through a small per-id
 * cache.
 */
package app.label

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.ViewIds
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.CheckAgree

/** Домен 'Чекбокс согласия' */
class AgreeField(context: Context, val descrView: CheckAgree, attrs: AttributeSet? = null) : LinearLayout(context, attrs), FormElement {

    private val viewCache = mutableMapOf<Int, View>()

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(LayoutRes.check_field, this)

        (findView(ViewIds.check_box) as CheckBox).text = descrView.text

    }

    /**
     * This delegates to the PixelScalable default, which multiplies before dividing by 160, so at
     * 240 dpi 10 dp gives 15 px.
     */
    override fun toPixels(context: Context, value: Int): Int {
        return super.toPixels(context, value)
    }

    /**
     * A view that is found is stored under its id. An id that is not found is not cached, so it is
     * searched again on every call.
     */
    private fun findView(id: Int): View? =
        viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    override fun resetHighlight() {
        (findView(ViewIds.check_box) as CheckBox).setTextColor(Color.BLACK)
    }

    /** Проверка корректности */
    override fun validate(): String =
        if((findView(ViewIds.check_box) as CheckBox).isChecked) "" else {
            (findView(ViewIds.check_box) as CheckBox).setTextColor(Color.RED)
            """отметить "${descrView.text}", """
        }


    override fun getData() = ElementData (
        descrView.id,
        (findView(ViewIds.check_box) as CheckBox).isChecked
    )

    /**
     * Anything other than a Boolean, including null, leaves the box unchecked.
     */
    fun setData(elementData: ElementData) {
        (findView(ViewIds.check_box) as CheckBox).isChecked = (elementData.data as? Boolean) ?: false
    }

    fun setRemark(remark: String) {
        (findView(ViewIds.remark_text) as TextView).apply {
            setText(remark)
            visibility = View.VISIBLE
        }
    }

}
