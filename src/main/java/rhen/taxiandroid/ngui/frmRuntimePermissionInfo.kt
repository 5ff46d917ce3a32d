/*
 * Lists the app's runtime permission groups, each with an icon coloured by whether it is granted,
 * and lets the user request them, closing with RESULT_OK once they are all granted. onResume
 * rebuilds the rows on every resume; after the first, it also finishes if the checks now pass, for
 * example after the user returns from app settings. The request button asks for every permission
 * at once, and onRequestPermissionsResult counts the denials. Any denial clears the saved login
 * credentials, and the dialog that sends the user to app settings appears only when every denial
 * is a permanent one. Below Android M the screen closes without a result.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.util.LinkedHashMap

import app.resources.ColorRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds

import app.settings.AppSettings
import app.settings.PermissionHelper

class frmRuntimePermissionInfo : Activity() {
    private lateinit var inflater: LayoutInflater
    /**
     * Kept so a second denial does not stack a second dialog and so onDestroy can dismiss it.
     */
    private var permissionDialog: AlertDialog? = null
    private val permissions: Array<String> = PermissionHelper.getAllPermissions()
    /**
     * On the first resume the rows are only drawn; the auto-finish check waits until the user
     * comes back from elsewhere.
     */
    private var firstResume = true
    private lateinit var prefs: AppSettings

    private fun finishWithResult() {
        setResult(RESULT_OK, Intent())
        finish()
    }

    private fun showDeniedDialog(messageAdd: String) {
        // A new dialog is built only when none is showing.
        if (permissionDialog == null || !permissionDialog!!.isShowing()) {
            permissionDialog = AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(StringRes.permission_dialog_title))
                    .setMessage(getString(StringRes.permission_dialog_message, messageAdd))
                    .setPositiveButton(getString(StringRes.permission_dialog_settings)) { _, _ ->
                        PermissionHelper.openAppSettings(this, PermissionHelper.requestCode)
                    }
                    .show()
        }
    }

    private fun refreshPermissionRows() {
        // Before Android M permissions are granted at install time, so the screen has nothing to
        // show and closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (findViewCached(ViewIds.permission_list) as LinearLayout).removeAllViews()
            for (permissionRequest in PermissionHelper.getPermissionRequests()) {
                val row = inflater.inflate(LayoutRes.permission_item, null)
                (row.findViewById<TextView>(ViewIds.permission_hint)).text = permissionRequest.requestHint
                (row.findViewById<ImageView>(ViewIds.permission_icon)).setImageDrawable(resources.getDrawable(DrawableRes.permission_status))
                // Green when the two-argument check passes; otherwise the icon takes the denied
                // colour.
                if (PermissionHelper.checkOrRequest(this, permissionRequest.perimissions)) {
                    row.findViewById<ImageView>(ViewIds.permission_icon).setColorFilter(resources.getColor(android.R.color.holo_green_dark), PorterDuff.Mode.SRC_IN)
                } else {
                    row.findViewById<ImageView>(ViewIds.permission_icon).setColorFilter(resources.getColor(ColorRes.clr_permission_denied), PorterDuff.Mode.SRC_IN)
                }

                (findViewCached(ViewIds.permission_list) as LinearLayout).addView(row)
            }
        } else {
            this.finish()
        }

    }

    // Caches looked-up views by id
    var viewCache: MutableMap<Int?, View?> = LinkedHashMap()
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }


    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(LayoutRes.runtime_permission_info)
        this.inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.prefs = (this.getApplicationContext() as TaxiApplication).prefs
        (findViewCached(ViewIds.btn_close) as Button).setOnClickListener {
            this@frmRuntimePermissionInfo.finish()
        }
        (findViewCached(ViewIds.btn_request) as Button).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When everything is already granted the screen closes at once; otherwise any
                // outcome arrives through onRequestPermissionsResult.
                if (PermissionHelper.checkOrRequest(this@frmRuntimePermissionInfo, this@frmRuntimePermissionInfo.permissions, PermissionHelper.requestCode, true)) {
                    this@frmRuntimePermissionInfo.finishWithResult()
                }
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionDialog?.dismiss()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults, which Android sends when the request is interrupted, is ignored.
        if (requestCode == PermissionHelper.requestCode && grantResults.size > 0) {
            val permissionDenied = StringBuilder()
            var denied = 0
            var neverAskDenied = 0
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ++denied
                    // After a denial, a false rationale flag means the user chose not to be asked
                    // again. Only camera, fine location and notifications add a name to the
                    // message, but every permanent denial is counted.
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        if (permissions[i] == "android.permission.CAMERA") {
                            permissionDenied.append(this.getString(StringRes.permission_camera))
                        }
                        if (permissions[i] == "android.permission.ACCESS_FINE_LOCATION") {
                            permissionDenied.append(this.getString(StringRes.permission_location))
                        }
                        if (permissions[i] == "android.permission.POST_NOTIFICATIONS") {
                            permissionDenied.append(this.getString(StringRes.permission_notifications))
                        }
                        ++neverAskDenied
                    }
                }
            }
            // For example, camera denied permanently and location granted gives denied 1 and
            // neverAskDenied 1, so the dialog names the camera. If location is also denied but may
            // still be asked, the counts are 2 and 1 and no dialog is shown.
            if (denied == 0) {
                this.finishWithResult()
            } else {
                this.refreshPermissionRows()
                prefs.setLoginCredentials(null)
                if (denied == neverAskDenied) {
                    this.showDeniedDialog(permissionDenied.toString())
                }
            }
        }
    }

    protected override fun onResume() {
        super.onResume()
        this.refreshPermissionRows()
        if (!this.firstResume) {
            // Returning from settings with everything granted closes the screen with RESULT_OK.
            if (PermissionHelper.checkOrRequest(this, this.permissions)) {
                finishWithResult()
            }
        }

        // Cleared after the check, so only later resumes can finish the screen.
        this.firstResume = false
    }
}
