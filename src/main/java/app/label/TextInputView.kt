/*
 * Provides a plain text form field whose label, hint and required flag come from the Input
 * descriptor. The init block inflates the layout, sets the label to the name plus a colon and
 * forces TYPE_CLASS_TEXT. validate, resetHighlight, getData and setData then read or write the
 * same views through findCachedView, which stores them in viewCache.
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
import rhen.taxiandroid.register.spec.Input

class TextInputView(
        context: Context, val descrView: Input, attrs:AttributeSet? = null
): LinearLayout(context, attrs), FormElement {
    private val viewCache = mutableMapOf<Int, View>()

    init {
        val li:LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        li.inflate(LayoutRes.textInput, this)

        findCachedView<TextView>(ViewIds.tvName).let { it.text = descrView.name + ":" }
        findCachedView<EditText>(ViewIds.etText).let { it.hint = descrView.hint }
        with(findCachedView<EditText>(ViewIds.etText)) {
            // Overrides whatever input type the EditText had with plain single-class text.
            inputType = InputType.TYPE_CLASS_TEXT
        }
    }

    override fun validate(): String {
        val sb = StringBuilder()
        // Only a blank required field fails. For the name "City" it returns "City, " and colours
        // the label red. Any non-blank text passes without further checks, and the red stays until
        // resetHighlight.
        if (findCachedView<EditText>(ViewIds.etText).text.toString().trim() == "") if (descrView.required) sb.append(descrView.name + ", ").also { findCachedView<TextView>(ViewIds.tvName).setTextColor(Color.RED) }
        return sb.toString()
    }


    override fun toPixels(context: Context, dp: Int): Int = super.toPixels(context, dp)

    override fun resetHighlight() {
        findCachedView<TextView>(ViewIds.tvName).setTextColor(Color.BLACK)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T: View?> findCachedView(id: Int): T {
        // Null results are not cached, and the unchecked cast relies on the caller naming the
        // right view type.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) viewCache[id] = view
        }
        return view as T
    }

    override fun getData(): ElementData {
        // Text is returned untrimmed even though validate trims it.
        return ElementData(descrView.id, findCachedView<EditText>(ViewIds.etText).text.toString())
    }

    fun setData(elementData: ElementData) {
        // Non-CharSequence data, including null, clears the field.
        return findCachedView<EditText>(ViewIds.etText).setText(elementData.data as? CharSequence ?: "")
    }

    /**
     * Makes the remark visible. This class never hides it again.
     */
    fun setRemark(remark: String) = findCachedView<TextView>(ViewIds.tvRemark).let { it.text = remark; it.visibility = View.VISIBLE }
}
