/*
 * Builds a phone number form field by inflating its layout into this LinearLayout, then inserts
 * hyphens into the typed text as digits arrive. Validation checks blankness against the
 * descriptor's required flag and otherwise hands the format check to descrView.valid. On failure
 * it turns the header red, and the header stays red until resetHighlight restores black. Every
 * child lookup goes through findCachedView, which stores views by id in viewCache.
 */
package app.label

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.ViewIds
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputPhoneNumber

class PhoneNumberView(context: Context, val descrView: InputPhoneNumber, attrs: AttributeSet? = null) : LinearLayout(context, attrs), FormElement {
    private val viewCache = mutableMapOf<Int, View>()

    init {
        val li:LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        li.inflate(LayoutRes.phoneNumberInput, this)
        val etText = findCachedView<EditText>(ViewIds.etText)
        // inserts a hyphen after the 3rd and 7th typed characters
        etText.addTextChangedListener(object: TextWatcher {
            // Length captured just before each edit, so onTextChanged can tell an insertion from a
            // deletion.
            private var lengthBefore:Int = 0
            override fun afterTextChanged(s:Editable?) {
            }
            override fun beforeTextChanged(s:CharSequence?, start:Int, count:Int, after:Int) {
                lengthBefore = findCachedView<EditText>(ViewIds.etText).length()
            }
            override fun onTextChanged(s:CharSequence?, start:Int, before:Int, count:Int) {
                val length = findCachedView<EditText>(ViewIds.etText).length()
                val hyphenIndexes = listOf<Int>(3, 7)
                // Fires only when the text grows to exactly 3 or 7 characters. Typing "123" gives
                // "123-", and the append re-enters this watcher with length 4, which matches
                // neither index, so it does not loop. Deleting back to 3 adds nothing, and a paste
                // that jumps past 3 or 7 gets no hyphen.
                if (lengthBefore < length && hyphenIndexes.any { x-> x == length }) {
                    findCachedView<EditText>(ViewIds.etText).append("-")
                }
            }

        })
    }

    /**
     * Returns an empty string when the field is acceptable, otherwise one message fragment ending
     * in ", ". It never sets the header back to black.
     */
    override fun validate(): String {
        val sb = StringBuilder()
        // Blank means empty after trimming. A blank optional field passes, and the format check
        // below runs only on non-blank text.
        if (findCachedView<EditText>(ViewIds.etText).text.toString().trim() == "" && descrView.required)
            sb.append("Номер телефона, ").also  { findCachedView<TextView>(ViewIds.tvHead).setTextColor(Color.RED) }
        else if (findCachedView<EditText>(ViewIds.etText).text.toString().trim() != "" && !descrView.valid(findCachedView<EditText>(ViewIds.etText).text.toString().trim()))
            sb.append("Номер телефона введен некорректно, ").also { this.findCachedView<TextView>(ViewIds.tvHead).setTextColor(Color.RED) }
        return sb.toString()
    }

    /**
     * Delegates to the FormElement default implementation.
     */
    override fun toPixels(context: Context, dp: Int): Int = super.toPixels(context, dp)

    override fun resetHighlight() {
        findCachedView<TextView>(ViewIds.tvHead).setTextColor(Color.BLACK)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T: View?> findCachedView(id: Int): T {
        // A missing id is not cached, so it is searched for again on every call. The cast is
        // unchecked, so the caller's type argument must match the real view class.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) viewCache[id] = view
        }
        return view as T
    }

    override fun getData(): ElementData {
        // Returns the raw text, untrimmed and with inserted hyphens, keyed by the descriptor id.
        return ElementData(descrView.id, findCachedView<EditText>(ViewIds.etText).text.toString())
    }

    fun setData(elementData: ElementData) {
        // Data that is not a CharSequence, including null, clears the field. setText also runs the
        // hyphen watcher, so setting "123" on an empty field yields "123-".
        return findCachedView<EditText>(ViewIds.etText).setText(elementData.data as? CharSequence ?: "")
    }

    /**
     * Shows the remark. Nothing in this class hides it again.
     */
    fun setRemark(remark: String) = findCachedView<TextView>(ViewIds.tvRemark).let { it.text = remark; it.visibility = View.VISIBLE }
}
