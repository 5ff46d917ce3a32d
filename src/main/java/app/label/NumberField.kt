/*
 * Builds a labelled numeric input from the InputNumber spec: the label gets a trailing colon, the
 * hint comes from the spec, and the keyboard type depends on the spec's scale. Validation only
 * checks that a required field is not blank; when it is, the label turns red and the field is
 * named in the message. The digits themselves are not checked here. The value travels as the raw
 * text in ElementData.
 */
package app.label

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.ViewIds
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputNumber

class NumberField(context: Context, val descrView: InputNumber, attrs: AttributeSet? = null) : LinearLayout(context, attrs), FormElement {

    private val viewCache = mutableMapOf<Int, View>()

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(LayoutRes.number_field, this)

        (findView(ViewIds.name_text) as TextView).text = """${descrView.name}:"""
        (findView(ViewIds.number_edit) as EditText).hint = descrView.hint

        // A scale of 0 allows only whole-number input. Any other scale also adds the decimal flag,
        // so an entry such as 12.5 can be typed.
        if(descrView.scale==0)
            (findView(ViewIds.number_edit) as EditText).inputType = InputType.TYPE_CLASS_NUMBER
        else
            (findView(ViewIds.number_edit) as EditText).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }

    override fun toPixels(context: Context, value: Int): Int {
        return super.toPixels(context, value)
    }

    private fun findView(id: Int): View? =
        viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    override fun resetHighlight(){
      (findView(ViewIds.name_text) as TextView).setTextColor(Color.BLACK)
    }

    override fun validate(): String =
            mutableListOf<String>().let {
                // Because of the trim, spaces alone count as empty; for a field named Age the
                // message is "Age, ".
                if(descrView.required && (findView(ViewIds.number_edit) as EditText).text.toString().trim() == "") {
                    it.add("""${descrView.name}, """)
                    (findView(ViewIds.name_text) as TextView).setTextColor(Color.RED)
                }
                it.joinToString("")
            }

    override fun getData() = ElementData(
        descrView.id,
        (findView(ViewIds.number_edit) as EditText).text.toString()
    )

    /**
     * Data that is null or not text empties the field.
     */
    fun setData(elementData: ElementData) {
        (findView(ViewIds.number_edit) as EditText).setText(elementData.data as? CharSequence ?: "")
    }

    fun setRemark(remark: String) {
        (findView(ViewIds.remark_text) as TextView).apply {
            setText(remark)
            visibility = View.VISIBLE
        }
    }

}
