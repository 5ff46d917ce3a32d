package app.util.metrics

import android.util.DisplayMetrics

object DensityUtils {
    /**
     * dp times densityDpi, divided by 160 afterwards so a fractional factor is kept. At 240 dpi
     * 10 dp becomes 15 px.
     */
    @JvmStatic
    fun dpToPx (dp: Int, displayMetrics: DisplayMetrics) = dp * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
}
