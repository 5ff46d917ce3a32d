/*
 * Shows pending DialogMessage notifications from the session one at a time, always taking the last
 * element of the collection. One Handler runs a once-per-second countdown on the exit button and
 * the delayed enabling of that button. showNextMessage clears every pending callback before each
 * display, so timers never stack. The exit button, back press and timeout expiry all remove the
 * current message and show the next one, and the activity finishes when none remain.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import messages.DialogMessage
import app.resources.LayoutRes
import app.resources.ViewIds

class frmMessage : BaseActivity() {

    private val viewCache = mutableMapOf<Int, View>()

    private var mandatory: Boolean = false

    /**
     * A non-mandatory message keeps its exit button disabled until 3 seconds of display have
     * passed. For example, with secondsShown at 1 the button enables after 2000 ms.
     */
    private val confirmDelayMs = 3000L

    private val handler = Handler()
    /**
     * Each run adds one second to the message's own counter. When the counter reaches the timeout,
     * it advances to the next message without reposting. Otherwise it updates the label and
     * reposts itself after 1000 ms. For example, with timeout 10 and secondsShown 3, the button
     * reads "ВЫЙТИ(7)".
     */
    private val countdownTask = object : Runnable {
        override fun run() {
            val currentMessage = currentMessage

            if (currentMessage != null) {
                currentMessage.setSecondsShown(currentMessage.getSecondsShown() + 1)

                if (currentMessage.getSecondsShown() >= currentMessage.getTimeout()) {
                    showNextMessage(true)
                    return
                }
            
                val btnExit = findCachedView(ViewIds.btn_exit) as Button
                val remaining: Int = currentMessage.getTimeout() - currentMessage.getSecondsShown()
                btnExit.setText("ВЫЙТИ(" + remaining + ")")
            }
            handler.postDelayed(this, 1000)
        }
    }

    private var currentMessage: DialogMessage? = null


    private fun showNextMessage(removeCurrent: Boolean) {
        handler.removeCallbacksAndMessages(null)

        // The cast allows removal from the session's collection. onCreate and onNewIntent pass
        // false, so the same message is shown again rather than dropped.
        if (removeCurrent) (session.notifications as MutableCollection<DialogMessage?>).remove(currentMessage)

        if (!session.notifications.isEmpty()) {
            val currentMessage = session.notifications.last()
            this.currentMessage = currentMessage

            if (currentMessage != null) {
                mandatory = currentMessage.isMandatory()

                val viewHead: TextView = findCachedView(ViewIds.tv_head) as TextView
                viewHead.text = currentMessage.getTitle()
                viewHead.isClickable = true

                val viewMessage = findCachedView(ViewIds.tv_message) as TextView
                viewMessage.text = currentMessage.getText()
                viewMessage.isClickable = true

                if (mandatory) {
                    val button = findCachedView(ViewIds.btn_exit) as Button
                    button.setEnabled(true)
                } else {
                    val remainingDelay: Long =
                        confirmDelayMs - (currentMessage.getSecondsShown() * 1000)
                    if (remainingDelay > 0) {
                        val button = findCachedView(ViewIds.btn_exit) as Button
                        button.isEnabled = false
                        handler.postDelayed(Runnable { enableConfirmButton(this) }, remainingDelay)
                    } else enableConfirmButton(this)
                }
                // Runs once immediately, which counts the first second and sets the button label
                // before the first delayed tick.
                countdownTask.run()
            }
        } else finish()
    }

    private fun enableConfirmButton(activity: frmMessage) {
        val button = activity.findCachedView(ViewIds.btn_exit) as Button
        button.isEnabled = (true)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        onbtnClickExit(null)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0, 0)
        setContentView(LayoutRes.frm_message)
        showNextMessage(false)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Drops pending countdown and enable callbacks so they do not run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }


    /**
     * Redisplays the current last message without removing anything. Because secondsShown is
     * stored on the message, its countdown continues from where it was.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showNextMessage(false)
    }


    private fun findCachedView(viewId: Int): View? {
        val cached = viewCache[viewId]
        if (cached != null) return cached

        val view = findViewById<View>(viewId) ?: return null
        viewCache[viewId] = view
        return view
    }

    fun onbtnClickExit(v: View?) {
        showNextMessage(true)
    }
}
