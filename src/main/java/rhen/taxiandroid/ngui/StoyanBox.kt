/*
 * Shows one stoyan record as a list row: its name, an ekip/order count, and, for the row with idx
 * -1, the session's nearest distance. It also tints the row background by the record's state. bind
 * must run before updateView, because the record, state and settings fields are lateinit and
 * updateView reads all of them. Child views are looked up once and then cached by id.
 */
package rhen.taxiandroid.ngui

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.LinkedHashMap

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketStoyanFullResponse
import rhen.taxiandroid.protocol.StoyanRecord

import app.resources.ColorRes
import app.resources.ViewIds
import app.settings.AppSettings

class StoyanBox(
    context: Context,
    attrs: AttributeSet,
) : LinearLayout(context, attrs) {
    private lateinit var stoyanRec: StoyanRecord
    private lateinit var stateStorage: PacketStoyanFullResponse
    private var orderCount = 0
    /**
     * Holds the theme's colorBackground at index 0 and textColorPrimary at index 1; only index 0
     * is read.
     */
    private lateinit var arrayAttr: TypedArray
    private lateinit var prefs: AppSettings
    private var viewCache: MutableMap<Int, View> = LinkedHashMap()

    init {
        setAttrArr(context)
    }

    /**
     * Returns null when the record has no orders. Below 950 the value is rounded to whole meters,
     * so 500.4 gives "500 м". From 950 up it is shown in km with one decimal, HALF_UP, so 1250.0
     * gives "1.3 км" with the default locale's separator.
     */
    private fun formatDistance(meter: Double): String? {
        if (stoyanRec.orderCount > 0) {
            val df: DecimalFormat
            val text: String
            if (meter < 950) {
                text = " м"
            } else {
                text = " км"
                df = DecimalFormat("#.#")
                df.roundingMode = RoundingMode.HALF_UP
                return df.format(meter / 1000.0) + text
            }

            return Math.round(meter).toString() + text
        }
        return null
    }

    private fun setState(
        stateStorage: PacketStoyanFullResponse?,
        prefs: AppSettings,
    ) {
        this.prefs = prefs
        // A null packet is replaced by one with empty lists, false and zeros, so updateView can
        // still read it.
        this.stateStorage =
            if (stateStorage == null) {
                PacketStoyanFullResponse(
                    ArrayList(),
                    false,
                    0,
                    0,
                    ArrayList(),
                    ArrayList(),
                    0,
                )
            } else {
                stateStorage
            }
    }

    private fun setAttrArr(context: Context) {
        arrayAttr =
            context
                .theme
                .obtainStyledAttributes(
                    intArrayOf(
                        android.R.attr.colorBackground,
                        android.R.attr.textColorPrimary,
                    ),
                )
    }

    /**
     * Only hits are cached; an id that is not found is looked up again on every call.
     */
    fun findViewCached(id: Int): View? {
        var view = viewCache.get(id)
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache.put(id, view)
            }
        }
        return view
    }

    fun bind(
        stoyanRec: StoyanRecord,
        stateStorage: PacketStoyanFullResponse,
        prefs: AppSettings,
    ) {
        stoyanRec.orderCount
        this.stoyanRec = stoyanRec
        orderCount = stoyanRec.orderCount
        setState(stateStorage, prefs)
    }

    fun updateView() {
        var taxCount = ""
        // Index 0 is colorBackground; 0xFF00FF is used if the theme lacks it.
        var fontColor: Int = arrayAttr.getColor(0, 0xFF00FF)
        // true: fontColor is already a color value, false: it is a color resource id
        var return_color = true
        // When the state is checked in on this very stoyan, the count gets a queue-position
        // prefix; position 3 gives "3/".
        if (stateStorage.isCheckedOnStoyan() && stoyanRec.idx == stateStorage.getCurrentStoyanId()) {
            taxCount = "" + stateStorage.getCurrentStoyanPosition() + "/"
        }
        // The first matching case wins: finished rayon, then current stoyan, then orders with a
        // record color, then orders without one. Otherwise the theme background stays.
        if (stoyanRec.isFinishRayon) {
            return_color = false
            fontColor = ColorRes.autowhite
        } else if (stateStorage.isCheckedOnStoyan() && stoyanRec.idx == stateStorage.getCurrentStoyanId()) {
            return_color = false
            fontColor = ColorRes.Orange
        } else if (stoyanRec.orderCount > 0 && stoyanRec.colorRGB != 0) {
            fontColor = stoyanRec.colorRGB - 0x1000000
        } else if (stoyanRec.orderCount > 0 && stoyanRec.colorRGB == 0) {
            return_color = false
            fontColor = ColorRes.Gray
        }
        (findViewCached(ViewIds.text_queue_distance) as TextView).visibility = View.GONE
        (findViewCached(ViewIds.text_queue_point_name) as TextView).text = stoyanRec.name
        // The idx -1 row shows only the order count plus the nearest distance. Other rows show,
        // for example, "3/5-2" for position 3, ekipCount 5 and orderCount 2.
        if (stoyanRec.idx == -1) {
            (findViewCached(ViewIds.text_queue_stoyan_auto) as TextView).text = stoyanRec.orderCount.toString()
            val session = Session.current()
            // Session.current() must be non-null here, or the !! throws.
            val minDistance = session!!.getNearestDistance()
            if (minDistance != null) {
                if (formatDistance(minDistance) != null) {
                    (findViewCached(ViewIds.text_queue_distance) as TextView).visibility = View.VISIBLE
                    (findViewCached(ViewIds.text_queue_distance) as TextView).text = formatDistance(minDistance)
                }
            } else {
                (findViewCached(ViewIds.text_queue_distance) as TextView).visibility = View.INVISIBLE
            }
        } else {
            (findViewCached(ViewIds.text_queue_stoyan_auto) as TextView).text =
                "" + taxCount + stoyanRec.ekipCount + "-" + stoyanRec.orderCount
        }
        // Resource ids chosen above are resolved to color values here.
        if (!return_color) {
            fontColor = resources.getColor(fontColor)
        }
        // The theme color from settings is added arithmetically to the chosen color, not blended.
        setBackgroundColor(fontColor + prefs.getThemeColor())
    }
}
