package app.label

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

interface PixelScalable {
    /**
     * Scales as DensityUtils does, dividing only after multiplying. At 240 dpi, 10 dp becomes 15 px.
     */
    fun toPixels(context: Context, value: Int): Int {
        return value * context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
    }

    /** Заменяет параметры размещения в LinearLayout (ширина по родителю) и задаёт отступы в dp */
    fun View.applyMargins(context: Context,
                          left: Int,
                          top: Int,
                          right: Int,
                          bottom: Int) {
        // Acts only when the view already sits in a LinearLayout. Otherwise the params and margins
        // stay untouched.
        if (layoutParams is LinearLayout.LayoutParams) {
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.leftMargin = toPixels(context, left)
            params.topMargin = toPixels(context, top)
            params.rightMargin = toPixels(context, right)
            params.bottomMargin = toPixels(context, bottom)
            // Replaces the old params outright, so any earlier weight or gravity is dropped.
            layoutParams = params
        }
    }

}
