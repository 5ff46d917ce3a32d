/*
 * Shows a Label's text in one exposed TextView, styled from the spec's bold flag, colour string
 * and text size in sp.
 */
package app.label

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import rhen.taxiandroid.register.spec.Label

class TextLabelView(
    context: Context,
    descrView: Label,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), PixelScalable {

    /** Исходное описание */
    val descrView = descrView

    /** Итоговый TextView */
    public val textView: TextView = TextView(context)

    init {
        // базовое содержимое
        textView.text = descrView.text
        if (descrView.bold) {
            textView.typeface = Typeface.DEFAULT_BOLD
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, such as
        // one missing the leading #, so a malformed textColor makes construction fail.
        textView.setTextColor(Color.parseColor(descrView.textColor))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, descrView.textSize)

        // отступы + добавление
        addView(textView)
        textView.applyMargins(context, 0, 0, 0, 8)
    }
}
