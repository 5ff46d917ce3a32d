/*
 * Shows address records as full-width, bold, two-line buttons, labelling the first record as the
 * trip's origin and the others as destinations. Instances come from Factory.create, which sets the
 * records before returning the adapter. Each button keeps its record in its tag, and a tap passes
 * that record to the AddressChooser.
 */
package app.resources

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.AddressRecord

class AddressListAdapter private constructor(
    private val activity: Activity,
    private val session: Session,
    private val chooser: AddressChooser
) : BaseAdapter() {

    private var items: List<AddressRecord> = ArrayList()

    private val navigationApps = NavigationAppAdapter.fromSession(activity, session)


    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        item as AddressRecord
        // Position 0 always gets "Откуда:". Destinations are numbered only when there are more
        // than two records: with three records, positions 1 and 2 read "Куда 1:" and "Куда 2:",
        // while with two records position 1 reads "Куда:".
        val addressHeader = if (position == 0) {
            "Откуда:"
        } else if (items.size > 2) {
            "Куда $position:"
        } else {
            "Куда:"
        }

        val button: Button
        if (convertView == null) {
            button = Button(activity)
            button.layoutParams = AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT
            )
        } else {
            button = convertView as Button
        }

        button.setTypeface(null, Typeface.BOLD)
        button.textSize = 22f
        button.text = "$addressHeader ${item.name}"
        button.minLines = 2
        // The click handler reads the record from the tag rather than capturing a position, so a
        // recycled button always reports the record it currently shows.
        button.tag = item
        button.setOnClickListener { view ->
            val buttb = view as Button
            val itemb = buttb.tag as AddressRecord
            chooser.onAddressChosen(itemb)
        }
        return button
    }

    interface AddressChooser {
        fun onAddressChosen(address: AddressRecord)
    }

    companion object Factory {
        fun create(
            act: Activity,
            list: List<AddressRecord>,
            session: Session,
            addressChooser: AddressChooser
        ): AddressListAdapter {
            return AddressListAdapter(act, session, addressChooser).also {
                it.items = list
            }
        }
    }
}
