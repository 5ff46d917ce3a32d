/*
 * Preference that inflates its own icon layout and reads an icon drawable from the IconPreference
 * styled attributes at construction. It puts that drawable into the layout's icon ImageView each
 * time the view is bound. setIcon requests a rebind only when the new value differs from the
 * stored one.
 */
package rhen.taxiandroid.ngui

import android.content.Context
import android.graphics.drawable.Drawable
import android.preference.Preference
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import app.resources.LayoutRes
import app.resources.StyleableRes
import app.resources.ViewIds

class IconPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyle: Int = 0,
) : Preference(context, attrs, defStyle) {
    private var icon: Drawable? = null

    init {
        layoutResource = LayoutRes.icon_preference
        val a = context.obtainStyledAttributes(attrs, StyleableRes.IconPreference, defStyle, 0)
        icon = a.getDrawable(StyleableRes.IconPreference_icon)
        // The TypedArray must be recycled once read and must not be used afterwards.
        a.recycle()
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        val imageView = view.findViewById<View>(ViewIds.icon) as ImageView
        icon?.let { imageView.setImageDrawable(it) }
    }

    override fun setIcon(icon: Drawable?) {
        // A null icon replacing an existing one, or a non-null icon not equal to the stored one,
        // counts as a change; null over null does nothing.
        if ((icon == null && this.icon != null) || (icon != null && icon != this.icon)) {
            this.icon = icon
            notifyChanged()
        }
    }
}
