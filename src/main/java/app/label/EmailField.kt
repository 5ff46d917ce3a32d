/*
 * Holds an email input that is checked against the InputEmail spec. A required field left blank
 * and a filled-in address rejected by descrView.valid both turn the title red and add a message
 * that ends in a comma and a space. At most one message comes back, because the blank case and the
 * invalid case exclude each other. getData sends the raw, untrimmed text.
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
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputEmail

class EmailField(context: Context, val descrView: InputEmail, attrs: AttributeSet? = null) : LinearLayout(context, attrs), FormElement {

    private val viewCache = mutableMapOf<Int, View>()

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(LayoutRes.email_field, this)
    }

    override fun toPixels(context: Context, value: Int): Int {
        return super.toPixels(context, value)
    }

    private fun findView(id: Int): View? =
        viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    override fun resetHighlight() {
        (findView(ViewIds.title_text) as TextView).setTextColor(Color.BLACK)
    }

    override fun validate(): String =
            mutableListOf<String>().let {
                // The text is trimmed so that an entry of only spaces counts as blank; for
                // example, "  " becomes "" and fails when the field is required.
                val email = (findView(ViewIds.email_edit) as EditText).text.toString().trim()
                if( descrView.required && email == "") {
                    it.add("Email, ")
                    (findView(ViewIds.title_text) as TextView).setTextColor(Color.RED)
                } else
                    if(email != "" && ! descrView.valid(email)) {
                        (findView(ViewIds.title_text) as TextView).setTextColor(Color.RED)
                        it.add("Email введен некорректно, ")
                    }
                // The messages are joined with no separator, since each one already ends in ", ".
                it.joinToString("")
            }

    override fun getData() = ElementData(
        descrView.id,
        (findView(ViewIds.email_edit) as EditText).text.toString()
    )

    /**
     * Data that is null or not a CharSequence clears the field.
     */
    fun setData(elementData: ElementData) {
        (findView(ViewIds.email_edit) as EditText).setText(elementData.data as? CharSequence ?: "")
    }

    fun setRemark(remark: String) {
        (findView(ViewIds.remark_text) as TextView).apply {
            setText(remark)
            visibility = View.VISIBLE
        }
    }

}
