/*
 * Forwards straight to frmTemp and closes itself; its own layout is set only briefly before
 * finish().
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import app.resources.LayoutRes
import org.slf4j.LoggerFactory

class frmToMainForm : BaseActivity() {
    private val log = LoggerFactory.getLogger(frmToMainForm::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log.info("onCreate")
        // CLEAR_TOP removes activities above an existing frmTemp in the task.
        val it = Intent(this, frmTemp::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(it)
        setContentView(LayoutRes.toMainForm)
        finish()
    }
}
