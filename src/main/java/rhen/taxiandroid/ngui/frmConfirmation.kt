/*
 * Shows a confirmation dialog whose text, button caption, icon and optional detail line come from
 * intent extras. It returns RESULT_OK or RESULT_CANCELED to the caller through the two click
 * handlers. The "namebutton" value chooses between the alarm layout and the normal one, and only
 * the normal one can move the message to the top.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.ViewIds

class frmConfirmation : BaseActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // requestWindowFeature must be called before setContentView, so it comes before either
        // layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        
        // The !! means the activity has to be started with extras, and "text" is also required a
        // few lines below.
        val params = intent.extras!!
        
        val namebutton = params.getString("namebutton")
        val message = params.getString("text")!!
        val iconId = params.getInt("iconid")
        val visibilbutton = params.getBoolean("visiblebtn")
        val fineinfo = params.getString("fineinfo")
        
        // The alarm layout is chosen by comparing the button caption with a fixed string, and the
        // gravity_top option applies only to the other layout.
        if (namebutton == "ТРЕВОГА") {
            setContentView(LayoutRes.frm_confirmation_alarm)
        } else {
            setContentView(LayoutRes.frm_confirmation)
            
            val messageinfo = findViewById<TextView>(ViewIds.tv_message)
            val gravity = params.getBoolean("gravity_top", false)
            if (gravity) messageinfo.gravity = Gravity.TOP
        }
        
        if (visibilbutton && message.isEmpty()) {
            // With a visible button and an empty message the dialog confirms itself at once:
            // RESULT_OK is set and finish is called, while the rest of onCreate still fills the
            // views.
            onClickBtnConfirm(null)
        }
        
        val txtView = findViewById<TextView>(ViewIds.tv_message)
        txtView.text = message
        
        val confirmButton = findViewById<Button>(ViewIds.btn_confirm)
        confirmButton.text = namebutton
        // iconid must be a valid drawable id, and it is drawn above the button text.
        confirmButton.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(iconId), null, null)
        
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if (!visibilbutton) confirmButton.visibility = View.INVISIBLE
        
        val tvDetailedInfo = findViewById<TextView>(ViewIds.tv_detailed_info)
        // Because of the null check, a layout without this view simply skips the detail line.
        if (tvDetailedInfo != null) {
            if (fineinfo == null || "" == fineinfo) {
                tvDetailedInfo.visibility = View.GONE
            } else {
                tvDetailedInfo.visibility = View.VISIBLE
                tvDetailedInfo.text = fineinfo
                val firmColor = tvDetailedInfo.resources.getColor(ColorRes.fine_info_connected)
                val simpleColor = tvDetailedInfo.resources.getColor(ColorRes.fine_info_disconnected)
                // The background follows the session: the disconnected colour is used when
                // session.isConnected() returns false.
                tvDetailedInfo.setBackgroundColor(if (!session.isConnected()) simpleColor else firmColor)
            }
        }
    }
    
    fun onClickBtnConfirm(v: View?) {
        // An empty Intent is returned, so the caller gets only the result code.
        setResult(RESULT_OK, Intent())
        finish()
    }
    
    fun onClickBtnCansel(v: View) {
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    companion object
}
