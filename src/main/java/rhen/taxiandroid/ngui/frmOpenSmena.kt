/*
 * Runs session.loginOrReconnect(true) on a background thread from a button tap, showing a
 * non-cancelable progress dialog meanwhile. On failure the UI thread hides the progress and shows
 * an error alert. The destroyed flag and onDestroy keep the dialogs from being shown or left open
 * after the activity is gone.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.view.View

import app.resources.LayoutRes

class frmOpenSmena : BaseActivity() {

    /**
     * Set in onDestroy and read by the background callback, since the login can finish after the
     * activity has been destroyed.
     */
    private var destroyed = false
    private var progressDialog : ProgressDialog? = null
    private var alertDialog : AlertDialog? = null

    private fun showProgress(show: Boolean) {
        if (show) {
            if (progressDialog == null) {
                // Built once and reused, so repeated taps show the same dialog instance.
                progressDialog = ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT).apply {
                    this.setMessage("Открытие смены...")
                    this.isIndeterminate = true
                    this.setCancelable(false)
                }
            }
            progressDialog!!.show()
        } else {
            progressDialog?.dismiss()
        }
    }

    fun onClickBtnClose(view: View) {
        finish()
    }

    fun onClickBtnOpenSmena(view: View) {
        // Ignores taps while a login is already in progress, so only one background thread runs at
        // a time.
        if(progressDialog!=null && progressDialog!!.isShowing) return
        showProgress(true)
        Thread {
            // The blocking login call runs off the UI thread; the result is handed back through
            // runOnUiThread because dialogs must be touched there.
            if (!session.loginOrReconnect(true)) {
                this@frmOpenSmena.runOnUiThread {
                    if (destroyed) return@runOnUiThread
                    showProgress(false)
                    alertDialog = AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).apply {
                        this.setMessage("Произошла непредвиденная ошибка")
                        this.setPositiveButton("Ок"){ _, _ -> }
                    }.show()
                }
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.openSmena)
    }

    override fun onDestroy() {
        destroyed = true
        super.onDestroy()
        progressDialog?.dismiss()
        alertDialog?.dismiss()
    }
}
