/*
 * Bundles a title, image resource id, enabled flag, action lambda and optional Button tick
 * callback into one Serializable record.
 */
package rhen.taxiandroid.system

import android.widget.Button
import java.io.Serializable

data class MainMenuRec(
    val title: String,
    val imageResId: Int,
    val enabled: Boolean,
    val action: () -> Unit,
    val actionTimerTick: ((Button) -> Unit)? = null
) : Serializable
