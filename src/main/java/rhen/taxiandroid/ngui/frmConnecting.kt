/*
 * Shows connection progress while the session connects and refreshes a status line once a second.
 * It closes itself as soon as the session reports that it is connected. A java.util.Timer fires on
 * a background thread and posts each update to the status view, so the text changes run on the UI
 * thread. The timer is kept in tmForConnectingDialog so the exit button and onDestroy can stop it.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.ViewIds
import java.util.Timer
import java.util.TimerTask

class frmConnecting : BaseActivity() {
    private var tmForConnectingDialog: Timer? = null
    /**
     * Holds the last value from session.connectAttempt() and is refreshed on every tick.
     */
    private var attempt = 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        
        setContentView(LayoutRes.frm_connecting)
        
        val tmr = Timer()
        // A delay of 0 and a period of 1000 ms give a first update at once and then one every
        // second.
        tmr.schedule(object : TimerTask() {
            override fun run() {
                val view = findViewById<TextView>(ViewIds.tv_connecting_status)
                view.post {
                    attempt = session.connectAttempt()
                    
                    var txt = "Подключение..."
                    
                    // The attempt number is shown only from the second attempt on; attempt 3 adds
                    // a second line ending in #3.
                    if (attempt >  1)
                    {
                        txt += "\n попытка #" + attempt
                    }
                    
                    // State 3 replaces the whole text, attempt number included, with the sign-in
                    // message.
                    if (session.connectionState() == 3 /*.конАвторизация*/)
                        txt = "Вход в систему..."
                    
                    (findViewById<View>(ViewIds.tv_connecting_status) as TextView).text = txt
                    
                    if (session.isConnected()) {
                        tmr.cancel() //Завершить задачу
                        finish()
                    }
                }
            }
        }, 0, 1000)
        
        tmForConnectingDialog = tmr
    }
    
    fun onClickBtnExit(v: View) {
        tmForConnectingDialog?.cancel()
        
        // Exiting also clears the session's connecting flag, which the automatic close on connect
        // does not do.
        session.setConnecting(false)
        finish()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        
        // The Timer runs apart from the activity, so without this cancel it would keep posting
        // updates after destruction.
        tmForConnectingDialog?.cancel()
    }
}
