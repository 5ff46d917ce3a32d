/*
 * Holds an app's package name, title, icon and launch mode value together.
 */
package app.settings

import android.graphics.drawable.Drawable

class AppInfo(
    val packageName: String,
    val title: String,
    val icon: Drawable,
    val launchMode: Int
) {
    companion object
}
