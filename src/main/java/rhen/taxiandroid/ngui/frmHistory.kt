/*
 * Offers a choice between message history and order history. Message history opens for a result,
 * and a returned message is shown through session.showMessage before this screen closes. Order
 * history opens the shared order list screen and closes this screen at once.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import app.resources.LayoutRes

class frmHistory : BaseActivity() {
    /**
     * Request code that onActivityResult matches for the message history screen.
     */
    private val requestMessage = 1

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == requestMessage) {
            if (data != null) {
                val caption = data.getStringExtra("caption")
                // The returned data must carry a "body" extra, or the non-null assertion throws.
                val body = data.getStringExtra("body")!!
                val date = data.getStringExtra("date")
                // The title joins date and caption, so date D and caption C give "D - C".
                session.showMessage("$date - $caption", body)
            }
            // Any RESULT_OK closes this screen, even when no data came back.
            finish()
        }
    }

    fun onClickBtnBack(view: View) {
        finish()
    }

    fun onClickBtnHistoryMessage(view: View) {
        startActivityForResult(Intent(this, frmMessageHistory::class.java), requestMessage)
    }

    fun onClickBtnHistoryOrder(view: View) {
        // The shared list screen gets stoyanidx -1, freelist false and the order-history title.
        startActivity(
            Intent(baseContext, frmFreeOrderList::class.java)
                .putExtra("stoyanidx", -1)
                .putExtra("stoyanname", "История заказов")
                .putExtra("freelist", false)
        )
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature is requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.frm_history)
    }
}
