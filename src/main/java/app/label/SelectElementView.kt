/*
 * Renders a labelled dropdown for one form field, with a placeholder entry followed by the spec's
 * values. Because the placeholder sits at position 0, every spinner position is one ahead of its
 * index in descrView.listValue. validate, getData, selectedItemValue and setData all rely on that
 * offset, and position 0 counts as no choice.
 */
package app.label

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import java.util.ArrayList

import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.Select
import rhen.taxiandroid.register.spec.SelectValue

import app.resources.LayoutRes
import app.resources.ViewIds

class SelectElementView(context: Context,
                        val descrView: Select, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {

    /**
     * Shows each entry's value field in both the closed spinner and its drop-down, rather than the
     * item's toString().
     */
    inner class SelectValueAdapter(context: Context, textViewResourceId: Int, private val items: ArrayList<SelectValue>) : ArrayAdapter<SelectValue>(context, textViewResourceId, items) {

        // This view starts when we click the spinner.
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {

            val v = super.getDropDownView(position, convertView, parent) as TextView
            v.text = items[position].value
            return v
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val v = super.getView(position, convertView, parent) as TextView
            v.text = items[position].value
            return v
        }

    }

    /**
     * Subtracts one for the placeholder; at position 0 the index would be -1 and the list lookup
     * would throw, so getData reads it only after checking the position.
     */
    private val selectedItemValue: SelectValue
        get() = descrView.listValue[findCachedView<Spinner>(ViewIds.selectSpinner)!!.selectedItemPosition - 1]

    /**
     * Кэш для вьюшек, помогает уменьшить количество вызовов findViewById
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Caches successful lookups only; a wrong view type yields null, which the callers' !! turns
     * into an exception.
     */
    private fun <T : View> findCachedView(id: Int): T? {

        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        @Suppress("UNCHECKED_CAST")
        return view as? T
    }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(LayoutRes.selectElement, this)

        findCachedView<TextView>(ViewIds.nameText)!!.text = descrView.name + ":"

        // Copies listValue so inserting the placeholder leaves the spec's list untouched. The
        // placeholder has an empty id and shows the hint, or a default label when the hint is
        // empty, wrapped in dashes.
        val selectValues = ArrayList<SelectValue>(descrView.listValue)
        val firstSelectValue = "-- " + (if (TextUtils.isEmpty(descrView.hint)) "Не выбрано" else descrView.hint) + " --"
        selectValues.add(0, SelectValue("", firstSelectValue))

        val spinner = findCachedView<Spinner>(ViewIds.selectSpinner)!!
        val adapter = SelectValueAdapter(context, android.R.layout.simple_spinner_item, selectValues)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
    }

    /**
     * Any field whose spinner still shows the placeholder is reported as missing, with its name
     * turned red; no required flag is checked.
     */
    override fun validate() : String {
        val description = StringBuilder()
        if (findCachedView<Spinner>(ViewIds.selectSpinner)!!.selectedItemPosition == 0) {
            findCachedView<TextView>(ViewIds.nameText)!!.setTextColor(Color.RED)
            description.append(descrView.name + ", ")
        }
        return description.toString()
    }

    override fun resetHighlight() {
        findCachedView<TextView>(ViewIds.nameText)!!.setTextColor(Color.BLACK)
    }

    override fun getData() : ElementData {
        return if (findCachedView<Spinner>(ViewIds.selectSpinner)!!.selectedItemPosition == 0) {
            // No selection stores null under the element id.
            ElementData(descrView.id, null)
        } else ElementData(descrView.id, selectedItemValue.id)
    }

    /**
     * Picks the first value whose id equals the data and shifts its index by one: a match at
     * listValue[2] selects position 3. Null or unmatched data leaves position 0, the placeholder.
     */
    fun setData(elementData: ElementData) {
        val items = descrView.listValue
        var selectedItemPosition = 0
        for (item in items) {
            if (item.id == elementData.data) {
                selectedItemPosition = items.indexOf(item) + 1
                break
            }
        }
        findCachedView<Spinner>(ViewIds.selectSpinner)!!.setSelection(selectedItemPosition)
    }

    fun setRemark(remark: String) {
        findCachedView<TextView>(ViewIds.remarkText)!!.text = remark
        findCachedView<TextView>(ViewIds.remarkText)!!.visibility = View.VISIBLE
    }
}
