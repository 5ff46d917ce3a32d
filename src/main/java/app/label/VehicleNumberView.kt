/*
 * Provides a vehicle number form field that upper-cases input before checking and returning it.
 * validate takes the field name from the header label and checks blankness against the required
 * flag, otherwise asking descrView.valid. On failure it colours the header red, and resetHighlight
 * undoes that colour. Views are found through findCachedView, backed by viewCache.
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
import rhen.taxiandroid.register.spec.InputVehicleNum

class VehicleNumberView(context:Context, val descrView: InputVehicleNum, attrs:AttributeSet? = null) : LinearLayout(context, attrs), FormElement {

    init {
        val li:LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        li.inflate(LayoutRes.vehicleNumInput, this)
    }
    override fun validate(): String {
        val sb = StringBuilder()
        // Upper-casing before validation means " ab12 " is checked as "AB12".
        val vehicleNum = findCachedView<EditText>(ViewIds.etVehicleNum).text.toString().trim().uppercase()
        // header text without its trailing character
        val fieldName = findCachedView<TextView>(ViewIds.tvHead).text.subSequence(0, findCachedView<TextView>(ViewIds.tvHead).text.toString().length - 1).toString()
        if (vehicleNum == "" && descrView.required)
            sb.append("$fieldName, ").also  { findCachedView<TextView>(ViewIds.tvHead).setTextColor(Color.RED) }
        else if (vehicleNum != "" && !descrView.valid(vehicleNum))
            sb.append("$fieldName введен некорректно, ").also { this.findCachedView<TextView>(ViewIds.tvHead).setTextColor(Color.RED) }
        return sb.toString()
    }

    override fun toPixels(context: Context, dp: Int): Int = super.toPixels(context, dp)

    override fun resetHighlight() {
        findCachedView<TextView>(ViewIds.tvHead).setTextColor(Color.BLACK)
    }

    /**
     * Declared after the init block, so it is initialised only once init has run. findCachedView
     * must not be called from init.
     */
    private val viewCache = mutableMapOf<Int, View>()

    @Suppress("UNCHECKED_CAST")
    fun <T: View?> findCachedView(id: Int): T {
        // A missing id is not cached and is searched for again on every call. The cast is
        // unchecked.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) viewCache[id] = view
        }
        return view as T
    }

    override fun getData(): ElementData {
        // The stored value is upper-cased but not trimmed: " ab12 " becomes " AB12 ".
        return ElementData(descrView.id, findCachedView<EditText>(ViewIds.etVehicleNum).text.toString().uppercase())
    }

    fun setData(elementData: ElementData) {
        // Written as given, without upper-casing. Non-CharSequence data, including null, clears
        // the field.
        return findCachedView<EditText>(ViewIds.etVehicleNum).setText(elementData.data as? CharSequence ?: "")
    }

    /**
     * Shows the remark. Nothing here hides it again.
     */
    fun setRemark(remark: String) = findCachedView<TextView>(ViewIds.tvRemark).let { it.text = remark; it.visibility = View.VISIBLE }
}
