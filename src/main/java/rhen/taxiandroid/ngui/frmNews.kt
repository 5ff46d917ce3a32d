/*
 * Shows a server page chosen by the launching intent's "showtype" extra inside a WebView, built
 * from the server URL in prefs plus a fixed path, or from the "webpath" extra for type 7. onCreate
 * picks the path and sets up the WebView, then initWebView clears cookies, loads the page and
 * seeds urlHistory with it. UrlWebViewClient appends each followed link to urlHistory through
 * addToHistory, and the back key and back button pop it, so the list mirrors the pages visited.
 * Pop-up windows go to an external viewer, and a cancelable progress dialog is shown while a page
 * loads.
 */
package rhen.taxiandroid.ngui

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast

import org.slf4j.LoggerFactory

import app.resources.LayoutRes
import app.resources.UrlLoadListener
import app.resources.ViewIds

class frmNews : BaseActivity(), UrlLoadListener {

    private val logger = LoggerFactory.getLogger(this::class.java)
    private lateinit var webPath : String
    private var progressDialog : ProgressDialog? = null
    /**
     * Visited URLs in order, with the current page last; back navigation only pops while at least
     * two entries remain, so the starting page is never removed that way.
     */
    private val urlHistory : ArrayList<String?> = ArrayList<String?>()

    override fun addToHistory(url: String) {
        urlHistory.add(url)
    }

    /**
     * onCreate reads this from the intent and handles values 0 to 8; any other value falls back to
     * the news page.
     */
    private var showType = 0 // 0 - news 1 - newtp 2 - newsfull

    var viewCache: MutableMap<Int, View> = mutableMapOf() // Prepare your view caching map

    // Looks the view up once and keeps it in the cache
    fun getCachedView(id: Int): View? {
        // The return inside the lambda returns null from getCachedView itself, so a missing view
        // is never stored and is looked up again on the next call.
        return viewCache.getOrPut(id) {
            findViewById(id) ?: return null
        }
    }

    private fun initWebView(): Boolean {
        val webView = getCachedView(ViewIds.webView) as WebView
        webView.webChromeClient = (object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (this@frmNews.isFinishing) return
                // Reads the WebView's own progress rather than newProgress; at 100 the dialog is
                // dismissed and dropped, so the next load builds a fresh one.
                if (webView.progress == 100) {
                    progressDialog?.dismiss()
                    progressDialog = null
                } else {
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog(this@frmNews)
                    }
                    val dialog = progressDialog
                    // The message is set only when the dialog is first shown, so the percentage it
                    // displays is the one from that moment and is not refreshed later.
                    if (dialog != null && !dialog.isShowing) {
                        progressDialog?.apply {
                            this.setMessage("Загрузка страницы..." + newProgress + "%")
                            this.isIndeterminate = true
                            this.setCancelable(true)
                            this.show()
                        }
                    }
                }
            }

            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                // The hit-test result describes the element under the touch; its extra holds the
                // link URL that asked for a new window.
                val newWebView =
                    view.hitTestResult
                val url = newWebView.extra
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (ex: Exception) {
                    logger.error("Error opening url "+url, ex)
                    // The URL is cut to 140 characters so a long link does not flood the toast.
                    Toast.makeText(this@frmNews, "Не удалось открыть ${url?.take(140)}...", Toast.LENGTH_SHORT).show()
                }
                // Returning false tells the WebView that no new window was created, so the link
                // only opens through the external intent.
                return false
            }

        })
        // Cookies are wiped before the first load, so every visit starts without a previous
        // session.
        clearCookies(this)
        webView.loadUrl(webPath)
        urlHistory.add(webPath)
        return true
    }

    fun onClickBtnCansel(view: View) {
        finish()
    }

    fun onClickBtnGoBack(view: View) {
        val webView = getCachedView(ViewIds.webView) as WebView
        if (webView.canGoBack()) {
            webView.goBack()
            // WebView's own back step is matched by dropping the last urlHistory entry, keeping
            // both histories the same length.
            urlHistory.removeAt(urlHistory.size - 1)
        } else if (urlHistory.size > 1) {
            goBackInHistory()
        }
    }

    fun onClickBtnRefresh(view: View) {
        val webView = getCachedView(ViewIds.webView) as WebView
        webView.reload()
    }

    private fun goBackInHistory() {
        urlHistory.removeAt(urlHistory.size - 1)
        val webView = getCachedView(ViewIds.webView) as WebView
        // Steps the WebView back when it can, so that its own history keeps pace with urlHistory
        if (webView.canGoBack()) webView.goBack()
        else webView.loadUrl(urlHistory.get(urlHistory.size - 1)!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.news)

        val arguments = intent.extras
        var sWebPath = ""
        if (arguments != null) {
            showType = arguments.getInt("showtype", 0)
            sWebPath = arguments.getString("webpath", "")
        }

        val cbShowOnce = getCachedView(ViewIds.cbShowOnce) as CheckBox
        cbShowOnce.setOnClickListener{ view ->
            val checked = (view as CheckBox).isChecked
            // Checking the box registers the current news id as breaking news and unchecking
            // removes it.
            if(checked) prefs.registerBreakingNews(prefs.getNewsId())
            else prefs.unregisterBreakingNews(prefs.getNewsId())
        }

        // Если просмотр полной новости
        val lBtnPanel = getCachedView(ViewIds.btnPanel) as LinearLayout
        // The button panel stays hidden except for the full-news view (type 2), which shows it.
        lBtnPanel.visibility = View.GONE
        webPath = when(showType){
            0 -> {
                prefs.getServerUrl() + "/autocabinet/news"
            }
            1 -> {
                prefs.getServerUrl() + "/autocabinet/newtp"
            }
            2 -> {
                lBtnPanel.visibility = View.VISIBLE
                prefs.getServerUrl() + "/autocabinet/fullnews?idx="+prefs.getNewsId()
            }
            3 -> {
                prefs.getServerUrl() + "/autocabinet/payment_welcome"
            }
            4 -> {
                prefs.getServerUrl() + "/autocabinet/dynkoefdetails"
            }
            5 -> {
                prefs.getServerUrl() + "/autocabinet/features"
            }
            6 -> {
                prefs.getServerUrl() + "/autocabinet/register_phone?returnurl=statistic"
            }
            7 -> {
                // Type 7 uses the "webpath" extra as it stands, which is empty when the intent
                // carries none.
                sWebPath;
            }
            8 -> {
                prefs.getServerUrl() + "/autocabinet/npd_overview"
            }
            else -> {
                prefs.getServerUrl() + "/autocabinet/news"
            }
        }

        val urlWebViewClient = UrlWebViewClient(this) // Передаём в конструктор текущий класс с реализацией addToHistory(url: String)
        // Load url in WebView
        val webView = getCachedView(ViewIds.webView) as WebView
        // The client and settings have to be in place before initWebView loads the first page, or
        // link clicks and auth requests on that page would bypass UrlWebViewClient.
        webView.webViewClient = urlWebViewClient
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.clearCache(true)
        webView.settings.javaScriptEnabled = true
        // Multiple-window support makes target-blank links reach onCreateWindow, which hands them
        // to an external viewer.
        webView.settings.setSupportMultipleWindows(true)
        initWebView()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
            // With one entry or none left, the key goes to the default handler, which closes the
            // screen.
            if (urlHistory.size > 1) {
                goBackInHistory()
                return true
            }
        return super.onKeyDown(keyCode, event)
    }

    @Suppress("DEPRECATION")
    fun clearCookies(context: Context?) {
        // From API 22 the CookieManager calls are used directly; on older versions
        // CookieSyncManager is needed, and with a null context nothing is cleared there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else if (context != null) {
            val cookieSyncManager = CookieSyncManager.createInstance(context)
            cookieSyncManager.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncManager.stopSync()
            cookieSyncManager.sync()
        }
    }

    // Records every followed link in the history and loads it in the same WebView
    private inner class UrlWebViewClient(private var callbackUrlLoading: UrlLoadListener) : WebViewClient() {

        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
            // Splits off the port, so a host of "srv:8443" gives "srv" for the comparison below.
            val hostParts = host.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if ("Contacts Realm via Digest Authentication" == realm) {
                val webHost = Uri.parse(webPath).host
                // Credentials are sent only for that realm and only when the host matches
                // webPath's host, ignoring case; every other request is cancelled.
                if (webHost != null && hostParts.isNotEmpty() && webHost.equals(hostParts[0], ignoreCase = true)) {
                    handler.proceed(prefs.getCallsign().toString(), prefs.password)
                    return
                }
            }
            handler.cancel()
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Each followed link is recorded before loading, which is what lets the back key step
            // through pages reached this way.
            callbackUrlLoading.addToHistory(url)
            view.loadUrl(url)
            return false
        }
    }

    companion object
}
