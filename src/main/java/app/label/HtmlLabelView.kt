/*
 * Shows a LabelHtml's text as HTML in one TextView, making both plain web addresses and the HTML's
 * own anchor links tappable.
 */
package app.label

import android.content.Context
import android.text.Html
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import rhen.taxiandroid.register.spec.LabelHtml

class HtmlLabelView(
    context: Context,
    descrView: LabelHtml,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), PixelScalable {

    /** Исходное описание */
    val descrView = descrView

    init {
        val tv = TextView(context)

        // HTML в Spanned
        val html = Html.fromHtml(descrView.text)
        // Linkify needs a Spannable, so the converted HTML is copied into a SpannableString, which
        // keeps the spans that fromHtml produced.
        val ss = SpannableString(html)
        Linkify.addLinks(ss, Linkify.WEB_URLS)
        // addLinks drops every URLSpan it finds, the <a href> links included: they are put back.
        html.getSpans(0, html.length, URLSpan::class.java).forEach { ss.setSpan(it, html.getSpanStart(it), html.getSpanEnd(it), html.getSpanFlags(it)) }
        tv.text = ss

        // Without LinkMovementMethod the URLSpans are still drawn, but tapping them does nothing.
        tv.movementMethod = LinkMovementMethod.getInstance()

        addView(tv)
        tv.applyMargins(context, 0, 0, 0, 8)
    }
}
