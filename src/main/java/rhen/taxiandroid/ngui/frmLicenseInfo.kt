/*
 * Shows the license page from a string resource in a WebView and saves the user's answer in
 * AppSettings. Accepting stores true and returns RESULT_OK. Declining stores false and closes
 * without setting a result, so the caller sees RESULT_CANCELED.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.settings.AppSettings

class frmLicenseInfo : Activity() {
    /**
     * Assigned in onCreate before either button listener is set, so the listeners always find it
     * initialized.
     */
    private lateinit var prefs: AppSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.frm_license_info)

        prefs = (applicationContext as TaxiApplication).prefs

        val webView = findViewById<WebView>(ViewIds.web_view)
        // A plain WebViewClient keeps links inside this WebView instead of passing them to a
        // browser.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(getString(StringRes.license_url))

        findViewById<Button>(ViewIds.btn_decline).setOnClickListener {
            prefs.setLicenseAccepted(false)
            finish()
        }

        findViewById<Button>(ViewIds.btn_accept).setOnClickListener {
            prefs.setLicenseAccepted(true)
            setResult(RESULT_OK, Intent())
            finish()
        }
    }
}
