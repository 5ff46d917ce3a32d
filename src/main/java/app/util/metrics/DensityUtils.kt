package app.util.metrics

import android.util.DisplayMetrics

object DensityUtils {
    /**
     * The factor is an integer quotient of densityDpi by 160. At 480 dpi it is 3, so 5 dp becomes
     * 15 px.
     */
    @JvmStatic
    fun dpToPx (dp: Int, displayMetrics: DisplayMetrics) = dp * (displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)
}
