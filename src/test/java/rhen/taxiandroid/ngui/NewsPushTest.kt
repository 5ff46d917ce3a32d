package rhen.taxiandroid.ngui

import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.R
import rhen.taxiandroid.system.LimeFirebaseMessagingService
import stubs.server.HttpStandIn
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Issue 9: G2 cabinet and news pages, G3 push messages */
@RunWith(RobolectricTestRunner::class)
class NewsPushTest {
    private val s = StandsTestSupport()
    /**
     * Port 0 lets the system choose a free port, so every real request builds its URL from
     * http.port; the address the app itself loads is only compared as a string.
     */
    private val http = HttpStandIn(0, File("stubs/server/data")).start()

    @After
    fun tearDown() {
        s.stop()
        http.stop()
    }

    /** G2: the cabinet from the main menu loads the server's web-cabinet address; the digest auth opens it */
    @Test
    fun cabinetOpensWithDigestAuth() {
        val stands = s.loginToStands()
        stands.onClickBtnMenu(stands.findViewById(R.id.stoyanGrid))
        val menu = s.awaitNew(frmMainMenu::class.java)
        MainMenuTestSupport.button(menu, "Личный кабинет").performClick()
        val news = s.awaitNew(frmNews::class.java)
        val web = news.findViewById<WebView>(R.id.webView)
        // The shadow WebView records the URL passed to loadUrl without fetching it, so this checks
        // the cabinet address the app chose from the server's data.
        assertEquals("http://127.0.0.1:8089/autocabinet/news", shadowOf(web).lastLoadedUrl)

        val handler = CapturingAuthHandler()
        // The realm passed must equal HttpStandIn.REALM for the client to proceed; the handler
        // records whatever the client does with it.
        shadowOf(web).webViewClient.onReceivedHttpAuthRequest(web, handler, "127.0.0.1:8089", HttpStandIn.REALM)
        // The pair must be the callsign and password used by loginToStands.
        assertEquals("101" to "123456", handler.given)
        val page = digestGet("http://127.0.0.1:${http.port}/autocabinet/news", handler.given!!)
        assertEquals(200, page.first)
        assertTrue(page.second, page.second.contains("101"))
    }

    /** An auth request loads no page of its own; one for another realm is cancelled */
    @Test
    fun authRequestKeepsPageAndCancelsOthers() {
        s.loginToStands()
        // The screen is built directly with showtype 0 rather than through the menu, so the page
        // loaded below is the only one; the login before it supplies the credentials expected in
        // the handler.
        val news = Robolectric.buildActivity(frmNews::class.java, android.content.Intent().putExtra("showtype", 0)).setup().get()
        val web = news.findViewById<WebView>(R.id.webView)
        web.loadUrl("http://127.0.0.1:8089/autocabinet/fullnews?idx=7")
        val handler = CapturingAuthHandler()
        shadowOf(web).webViewClient.onReceivedHttpAuthRequest(web, handler, "127.0.0.1:8089", HttpStandIn.REALM)
        assertEquals("101" to "123456", handler.given)
        // An unchanged last URL shows that answering the auth request did not call loadUrl itself.
        assertEquals("http://127.0.0.1:8089/autocabinet/fullnews?idx=7", shadowOf(web).lastLoadedUrl)
        val other = CapturingAuthHandler()
        // A realm other than HttpStandIn.REALM must be cancelled, not answered with the driver's
        // credentials, and must still load nothing.
        shadowOf(web).webViewClient.onReceivedHttpAuthRequest(web, other, "127.0.0.1:8089", "Other realm")
        assertTrue(other.cancelled)
        assertEquals("http://127.0.0.1:8089/autocabinet/fullnews?idx=7", shadowOf(web).lastLoadedUrl)
    }

    /** G3: a push message of each payload type opens frmFcmMessage as its payload says; a new token reaches the server */
    @Test
    fun pushMessagesAndToken() {
        s.loginToStands()
        // create() runs the service's onCreate; after that its callbacks are called directly, with
        // no real messaging involved.
        val service = Robolectric.buildService(LimeFirebaseMessagingService::class.java).create().get()

        // A message with only a title and a body is the plain text case: the body goes to tv_body
        // and the WebView stays GONE.
        service.onMessageReceived(message("title" to "Акция", "body" to "Бонус за ночные заказы"))
        val text = s.awaitNew(frmFcmMessage::class.java)
        assertEquals("Бонус за ночные заказы", text.findViewById<TextView>(R.id.tv_body).text.toString())
        assertEquals(View.GONE, text.findViewById<WebView>(R.id.wv_message).visibility)

        // For payloadtype 1 the payload is Base64 HTML, and the screen must pass it unchanged to
        // loadData with the "base64" encoding; NO_WRAP keeps the compared string free of line
        // breaks.
        val html = Base64.encodeToString("<b>Новость</b>".toByteArray(), Base64.NO_WRAP)
        service.onMessageReceived(message("payload" to html, "payloadtype" to "1"))
        val htmlScreen = s.awaitNew(frmFcmMessage::class.java)
        val loaded = shadowOf(htmlScreen.findViewById<WebView>(R.id.wv_message)).lastLoadData
        assertEquals(html, loaded.data)
        assertEquals("base64", loaded.encoding)

        // For payloadtype 2 the payload is a URL that the WebView loads itself.
        service.onMessageReceived(message("payload" to "https://example.org/promo", "payloadtype" to "2"))
        val urlScreen = s.awaitNew(frmFcmMessage::class.java)
        assertEquals("https://example.org/promo", shadowOf(urlScreen.findViewById<WebView>(R.id.wv_message)).lastLoadedUrl)

        service.onNewToken("token-1")
        s.t.await("token at the server") { s.dispatch.crew(101).path("fcmToken").asText().takeIf { it == "token-1" } }
        assertEquals("token-1", TaxiApplication.instance.prefs.getFcmToken())
    }

    /**
     * RemoteMessage reads its fields from the bundle: "from" gives the message a sender, and each
     * pair becomes a plain string extra, as in a data message.
     */
    private fun message(vararg data: Pair<String, String>): RemoteMessage {
        val b = Bundle()
        b.putString("from", "sender")
        for ((k, v) in data) b.putString(k, v)
        return RemoteMessage(b)
    }

    /**
     * Stands in for a real connection's handler: given holds the pair passed to proceed, and
     * cancelled turns true on cancel; both keep their start values if the client does neither.
     */
    class CapturingAuthHandler : HttpAuthHandler() {
        var given: Pair<String, String>? = null
        override fun proceed(username: String, password: String) {
            given = username to password
        }
        var cancelled = false
        override fun cancel() {
            cancelled = true
        }
    }

    companion object {
        /** A GET with HTTP digest auth (RFC 2617, qop auth): the code and the page */
        fun digestGet(url: String, user: Pair<String, String>): Pair<Int, String> {
            // The first request carries no credentials and serves only to fetch the
            // WWW-Authenticate challenge; the second request carries the computed digest.
            val first = URL(url).openConnection() as HttpURLConnection
            val challenge = first.getHeaderField("WWW-Authenticate")
            first.disconnect()
            // Only the nonce is read from the challenge; the realm is taken from
            // HttpStandIn.REALM, and any opaque or algorithm field is not used.
            val nonce = Regex("nonce=\"([^\"]+)\"").find(challenge)!!.groupValues[1]
            // URL.file is the path with its query, for example "/autocabinet/news"; the same
            // string must go into HA2 and into the uri field, or the server's hash differs.
            val path = URL(url).file
            // Each byte becomes two lowercase hex digits, so the 16 MD5 bytes give the
            // 32-character form that digest auth hashes and compares.
            fun md5(x: String) = MessageDigest.getInstance("MD5").digest(x.toByteArray()).joinToString("") { "%02x".format(it) }
            val ha1 = md5("${user.first}:${HttpStandIn.REALM}:${user.second}")
            val ha2 = md5("GET:$path")
            // With qop=auth the response hashes HA1, nonce, nonce count, client nonce, "auth" and
            // HA2 in this order; the fixed count 00000001 and client nonce abcdef must be repeated
            // unchanged in the header.
            val response = md5("$ha1:$nonce:00000001:abcdef:auth:$ha2")
            val c = URL(url).openConnection() as HttpURLConnection
            c.setRequestProperty("Authorization", "Digest username=\"${user.first}\", realm=\"${HttpStandIn.REALM}\", nonce=\"$nonce\", " +
                "uri=\"$path\", qop=auth, nc=00000001, cnonce=\"abcdef\", response=\"$response\"")
            val code = c.responseCode
            // For codes of 400 and up the body is on errorStream, because inputStream throws
            // there; a null stream gives an empty body.
            val body = (if (code < 400) c.inputStream else c.errorStream)?.readBytes()?.toString(Charsets.UTF_8) ?: ""
            return code to body
        }
    }
}
