/*
 * Shows a five-button rating screen. Each score handler sends the score through the session
 * service, returns it to the caller as the "rate" extra with RESULT_OK, and closes the screen. The
 * back handler closes it with RESULT_CANCELED and sends no score.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import app.resources.LayoutRes

class frmRating : BaseActivity() {

    private val viewCache = mutableMapOf<Int, View>()

    private fun saveRating(value: Int) {
        session.sessionService.sendRating(value)
    }

    // 1
    fun onClickBtn1(view: View) {
        saveRating(1)

        // The caller reads the score from the "rate" extra of this result intent, and buttons 2 to
        // 5 repeat the same steps with their own value.
        val intent = Intent()
        intent.putExtra("rate", 1)
        setResult(RESULT_OK, intent)
        finish()
    }

    // 2
    fun onClickBtn2(view: View) {
        saveRating(2)

        val intent = Intent()
        intent.putExtra("rate", 2)
        setResult(RESULT_OK, intent)
        finish()
    }

    // 3
    fun onClickBtn3(view: View) {
        saveRating(3)

        val intent = Intent()
        intent.putExtra("rate", 3)
        setResult(RESULT_OK, intent)
        finish()
    }

    // 4
    fun onClickBtn4(view: View) {
        saveRating(4)

        val intent = Intent()
        intent.putExtra("rate", 4)
        setResult(RESULT_OK, intent)
        finish()
    }

    // 5
    fun onClickBtn5(view: View) {
        saveRating(5)

        val intent = Intent()
        intent.putExtra("rate", 5)
        setResult(RESULT_OK, intent)
        finish()
    }

    // Назад
    fun onClickBtnBack(view: View) {
        // Nothing is sent to the session here, so leaving through back records no rating.
        val intent = Intent()
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.frm_rating)

    }

}
