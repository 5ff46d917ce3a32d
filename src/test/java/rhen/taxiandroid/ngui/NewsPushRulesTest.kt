/*
 * Checks frmNews and the push service against the server settings. The cases are breaking news and
 * its show-once checkbox, the page each showtype loads, back navigation through the WebView
 * history, the tax debt panel on the stands screen, FCM token sending and push payloads. Pages are
 * judged by the last URL loaded into the shadow WebView, each built on the server's web-cabinet
 * address.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.R
import rhen.taxiandroid.protocol.PacketFCMTokenRequest
import rhen.taxiandroid.system.LimeFirebaseMessagingService

/** Issue 9: the rules of the news pages, the debt panel and push messages */
@RunWith(RobolectricTestRunner::class)
class NewsPushRulesTest {
    private val s = StandsTestSupport()

    @After
    fun tearDown() = s.stop()

    /** Unread breaking news opens once per run as the full news page; "show once" keeps it from opening again */
    @Test
    fun breakingNewsShowOnce() {
        // breakingNewsId 7 on the server and a cleared breaking-news flag make the login open the
        // full news page with showtype 2.
        s.dispatch.settings.put("breakingNewsId", 7)
        TaxiApplication.instance.prefs.setBreakingNewsFlag(false)
        s.loginToStands()
        // Picks the news screen with showtype 2 out of all the screens opened so far.
        val news = s.t.opened.filterIsInstance<frmNews>().first { it.intent.getIntExtra("showtype", 0) == 2 }
        assertEquals("http://127.0.0.1:8089/autocabinet/fullnews?idx=7", shadowOf(news.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(View.VISIBLE, news.findViewById<LinearLayout>(R.id.btnPanel).visibility)
        // Ticking the checkbox must mark news 7 as viewed in the prefs.
        news.findViewById<CheckBox>(R.id.cbShowOnce).performClick()
        assertTrue(TaxiApplication.instance.prefs.isBreakingNewsViewed(7))
        // the next run: the page is not opened again
        TaxiApplication.instance.prefs.setBreakingNewsFlag(false)
        // Only screens opened after this count are checked, so the page opened by the first run is
        // ignored.
        val seen = s.t.opened.size
        s.stands.startActivity(android.content.Intent(s.stands, frmStoyanList::class.java))
        s.awaitNew(frmStoyanList::class.java)
        assertFalse(s.t.opened.drop(seen).any { it is frmNews && it.intent.getIntExtra("showtype", 0) == 2 })
    }

    /** Each page type its callers use is built on the server's web-cabinet address; a given path (7) is taken as it is */
    @Test
    fun pageOfEachShowtype() {
        s.loginToStands()
        val base = "http://127.0.0.1:8089/autocabinet/"
        // Types 0 and 9 load the same page. Type 2 is the breaking-news page checked above, and
        // type 7 needs a webpath.
        val pages = mapOf(0 to "news", 1 to "newtp", 3 to "payment_welcome", 4 to "dynkoefdetails", 5 to "features",
            6 to "register_phone?returnurl=statistic", 8 to "npd_overview", 9 to "news")
        for ((type, page) in pages) {
            val news = Robolectric.buildActivity(frmNews::class.java, android.content.Intent().putExtra("showtype", type)).setup().get()
            assertEquals(base + page, shadowOf(news.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
        val check = Robolectric.buildActivity(frmNews::class.java,
            android.content.Intent().putExtra("showtype", 7).putExtra("webpath", base + "check?uuid=1")).setup().get()
        assertEquals(base + "check?uuid=1", shadowOf(check.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    /** The back key and then the back button step back through the same pages, down to the start page */
    @Test
    fun backKeyThenBackButton() {
        s.loginToStands()
        val news = Robolectric.buildActivity(frmNews::class.java, android.content.Intent().putExtra("showtype", 0)).setup().get()
        val web = news.findViewById<WebView>(R.id.webView)
        val w = shadowOf(web)
        // as in a WebView, each page loaded becomes a history entry
        var shown: String? = null
        // The shadow WebView keeps no history by itself. This lambda pushes an entry whenever the
        // last loaded URL changes, as a real WebView would.
        val loaded = { if (w.lastLoadedUrl != shown) { shown = w.lastLoadedUrl; w.pushEntryToHistory(shown) } }
        loaded()
        // Following a link inside the page goes through the page's WebViewClient and adds a second
        // entry.
        w.webViewClient.shouldOverrideUrlLoading(web, "http://127.0.0.1:8089/autocabinet/fullnews?idx=1")
        loaded()
        news.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        loaded()
        // Three back steps in all, more than the pages loaded, and the view must still end on the
        // start page.
        repeat(2) { news.onClickBtnGoBack(web); loaded() }
        assertEquals("http://127.0.0.1:8089/autocabinet/news", web.url)
    }

    /** The tax debt from the server settings shows on the stands screen and leads to the NPD page */
    @Test
    fun npdDebtShownAndOpensPage() {
        // unpaidAmount fills the total line and debtAmount fills the overdue line.
        s.dispatch.settings.putObject("npdDebt").put("debtAmount", 120).put("unpaidAmount", 350)
        val stands = s.loginToStands()
        assertEquals("Налог к оплате: 350 ₽", stands.findViewById<TextView>(R.id.textNpdDebtDetails).text.toString())
        assertEquals("В том числе просрочено: 120 ₽", stands.findViewById<TextView>(R.id.textNpdDebtInfo).text.toString())
        stands.findViewById<View>(R.id.npdDebtLayout).performClick()
        val page = s.awaitNew(frmNews::class.java)
        assertEquals("http://127.0.0.1:8089/autocabinet/npd_overview", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    /** A token goes to the server once while it stays the same; one that came before login goes after it */
    @Test
    fun tokenSentOnlyWhenChanged() {
        // A token that arrives before login must reach the server once the session is up.
        val service = Robolectric.buildService(LimeFirebaseMessagingService::class.java).create().get()
        service.onNewToken("early")
        s.loginToStands()
        s.t.await("early token") { s.dispatch.crew(101).path("fcmToken").asText().takeIf { it == "early" } }
        // Repeating the same token sends nothing more, so the server receives exactly early and
        // then next.
        service.onNewToken("early")
        service.onNewToken("next")
        s.t.await("next token") { s.dispatch.crew(101).path("fcmToken").asText().takeIf { it == "next" } }
        assertEquals(listOf("early", "next"), s.dispatch.getReceived(PacketFCMTokenRequest::class.java).map { it.token })
    }

    /** A URL payload of another scheme is not loaded */
    @Test
    fun onlyWebUrlsLoaded() {
        s.loginToStands()
        val b = Bundle()
        // payloadtype 2 marks a URL payload. A file: payload still opens frmFcmMessage, but
        // nothing is loaded into its WebView.
        b.putString("payload", "file:///data/data/secret")
        b.putString("payloadtype", "2")
        Robolectric.buildService(LimeFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(b))
        val screen = s.awaitNew(frmFcmMessage::class.java)
        assertNull(shadowOf(screen.findViewById<WebView>(R.id.wv_message)).lastLoadedUrl)
    }
}
