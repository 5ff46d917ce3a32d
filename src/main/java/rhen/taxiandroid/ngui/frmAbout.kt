/*
 * Shows a fixed about screen from its layout. onbtnClickCancel has the View-taking form that a
 * layout onClick handler needs, and it closes the screen.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.os.Bundle
import android.view.View
import app.resources.LayoutRes

class frmAbout : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.frm_about)
    }

    fun onbtnClickCancel(view: View) {
        finish()
    }
}
