/*
 * Aliases the nested classes of the app's generated R under names in app.resources, so callers can
 * import these instead of R; each alias is the same class as its R counterpart.
 */
package app.resources

import rhen.taxiandroid.ngui.R

// One holder name per resource kind, over the R that aapt generates.
typealias ViewIds = R.id
typealias LayoutRes = R.layout
typealias StringRes = R.string
typealias DrawableRes = R.drawable
typealias ColorRes = R.color
typealias StyleRes = R.style
typealias BoolIds = R.bool
typealias DimenRes = R.dimen
typealias StyleableRes = R.styleable
