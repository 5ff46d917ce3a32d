/*
 * Collects a line of text and returns it to the caller as the "text" extra with RESULT_OK. Back
 * closes the screen without setting a result, so the caller receives RESULT_CANCELED.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import app.resources.LayoutRes
import app.resources.ViewIds

class frmInputText : BaseActivity() {
    fun onClickBtnBack(view: View) {
        finish()
    }

    @SuppressLint("WrongConstant")
    fun onClickBtnSend(view: View) {
        val result = Intent()
        // The field is read only when Send is pressed.
        result.putExtra("text", (findViewById<EditText>(ViewIds.edit_text)).text.toString())
        setResult(RESULT_OK, result)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.frm_input_text)
    }
}
