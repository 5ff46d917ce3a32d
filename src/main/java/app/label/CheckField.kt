/*
 * Shows an optional checkbox labelled from the Check spec. Unlike the consent checkbox, it never
 * fails validation, so validate always returns an empty string. The checked state is sent and
 * restored as a Boolean in ElementData keyed by the spec id, and views are found through a per-id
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
import rhen.taxiandroid.register.spec.Check

class CheckField(context: Context, val descrView: Check, attrs: AttributeSet? = null) : LinearLayout(context, attrs), FormElement {

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(LayoutRes.check_field, this)

        (findView(ViewIds.check_box) as CheckBox).text = descrView.text
    }

    override fun toPixels(context: Context, value: Int): Int {
        return super.toPixels(context, value)
    }

    private fun findView(id: Int): View? =
        viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    /**
     * Nothing in this class turns the label red, so this only sets the default black again.
     */
    override fun resetHighlight() {
        (findView(ViewIds.check_box) as CheckBox).setTextColor(Color.BLACK)
    }

    /** Проверка корректности */
    override fun validate(): String =
        ""


    override fun getData() = ElementData (
        descrView.id,
        (findView(ViewIds.check_box) as CheckBox).isChecked
    )

    /**
     * A missing or non-Boolean value resets the box to unchecked instead of keeping its current
     * state.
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
