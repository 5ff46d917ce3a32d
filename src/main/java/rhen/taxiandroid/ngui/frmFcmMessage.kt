/*
 * Displays a pushed message either as plain title and body text or, when a non-zero payload type
 * is given, inside a WebView. Intent extras decide the mode: type 2 loads the payload as a URL,
 * type 1 treats it as base64 HTML, and an empty or "0" type falls back to the text panel. In every
 * case the application tracker is then told the message was shown, even when the intent had no
 * extras.
 */
package rhen.taxiandroid.ngui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.ViewIds

class frmFcmMessage : BaseActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContentView(LayoutRes.frm_fcm_message)
        
        val llPanel = findViewById<LinearLayout>(ViewIds.ll_message_panel)
        val hintWebView = findViewById<WebView>(ViewIds.wv_message)

        // JavaScript is enabled for payload pages, while file and content access are turned off
        // for this WebView.
        hintWebView.settings.javaScriptEnabled = true
        hintWebView.settings.allowFileAccess = false
        hintWebView.settings.allowContentAccess = false
        
        val extras = intent.extras
        if (extras != null) {
            val title = extras.getString("title")
            val body = extras.getString("body")
            val payload = extras.getString("payload")
            val payloadtype = extras.getString("payloadtype")
            
            // WebView mode needs both a payload and a non-empty type other than "0". A payload
            // without a type, or a type without a payload, shows the text panel. Another type such
            // as 3 shows the WebView with nothing loaded.
            if(payload!=null && payloadtype!=null && "" != payloadtype && "0" != payloadtype) { //тип payload не нулевой (может задавать формат payload)
                llPanel.visibility = View.GONE

                hintWebView.visibility = View.VISIBLE
                // 2 - payload содержит адрес страницы
                if (payloadtype.toInt() == 2) {
                    // Only http and https URLs are loaded, in any letter case, so any other
                    // scheme, or none, leaves the WebView blank.
                    val scheme = Uri.parse(payload).scheme
                    if (scheme.equals("https", ignoreCase = true) || scheme.equals("http", ignoreCase = true)) {
                        hintWebView.loadUrl(payload)
                    }
                }
                // 1 - payload содержит HTML в base64
                if (payloadtype.toInt() == 1) {
                    // The "base64" encoding argument makes loadData decode the payload before
                    // rendering it as UTF-8 HTML.
                    hintWebView.loadData(payload, "text/html; charset=utf-8", "base64")
                }
            } else { //Схема отображения по-умолчанию
                llPanel.visibility = View.VISIBLE
                hintWebView.visibility = View.GONE

                (findViewById<TextView>(ViewIds.tv_title)).text = title
                (findViewById<TextView>(ViewIds.tv_body)).text = body
            }
        }
        
        TaxiApplication.instance.tracker.onMessageShown()
    }
    
    fun onClickBtnCansel(v: View) {
        finish()
    }
}
