/*
 * Checks, requests and lists the runtime permissions the app asks for: camera and fine location
 * always, plus POST_NOTIFICATIONS on API 33 and later. Each permission is paired with a localized
 * hint in a PermissionRequest, and getAllPermissions flattens those into one array that can be
 * passed to checkOrRequest. openAppSettings sends the user to the system app details screen.
 */
package app.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import app.resources.StringRes
import rhen.taxiandroid.ngui.TaxiApplication

object PermissionHelper {
  /**
   * A default code for callers; inside checkOrRequest the requestCode parameter shadows it.
   */
  val requestCode=201

    /**
     * Returns true only when every named permission is granted, and an empty array also gives
     * true. The system dialog is shown only when shouldRequest is true, requestCode is not null
     * and something is missing, and its result arrives later in the activity's
     * onRequestPermissionsResult.
     */
    fun checkOrRequest(
        activity: Activity,
        permissionNames: Array<String>,
        requestCode: Int? = null,
        shouldRequest: Boolean = false

    ): Boolean {

        val permissionsToRequest = mutableListOf<String>()
        for (name in permissionNames) {
            val granted = activity.checkSelfPermission(name)
            if (granted != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(name)
            }
        }

        if (shouldRequest && requestCode != null && permissionsToRequest.size != 0) {
            activity.requestPermissions(permissionsToRequest.toTypedArray(), requestCode)
        }

        if (permissionsToRequest.size == 0) {
            return true
        }
        else return false;
    }


    /**
     * Called only on API 33 and later, where POST_NOTIFICATIONS is a runtime permission.
     */
    private fun  notificationPermission():PermissionRequest {
        val permission = Manifest.permission.POST_NOTIFICATIONS

        val perimissions = permission?.let { arrayOf(it) } ?: emptyArray()

        return PermissionRequest(
            perimissions,
            TaxiApplication.instance.getString(StringRes.permissionNotificationRequestHint),)
    }

    private fun  cameraPermission():PermissionRequest {
        val permission = Manifest.permission.CAMERA

        val perimissions = permission?.let { arrayOf(it) } ?: emptyArray()

        return PermissionRequest(
            perimissions,
            TaxiApplication.instance.getString(StringRes.permissionCameraRequestHint),)


    }

    private fun  locationPermission():PermissionRequest {
        val permission =
            Manifest.permission.ACCESS_FINE_LOCATION


        val perimissions = permission?.let { arrayOf(it) } ?: emptyArray()

        return PermissionRequest(
            perimissions,
            TaxiApplication.instance.getString(StringRes.permissionLocationRequestHint),)
    }


    fun getAllPermissions() : Array<String>
    {
        var permissions :Array<String> =emptyArray()

      (getPermissionRequests()).forEach {
            // Arrays have a fixed size, so += builds a new array for each request; the resulting
            // order is camera, location, then notifications.
            permissions += it.perimissions
        }
        return permissions;
    }

    fun getPermissionRequests():List<PermissionRequest> {

        val perimissions = arrayListOf(cameraPermission(), locationPermission())

        if(Build.VERSION.SDK_INT >= 33)
        perimissions.add(notificationPermission())

        return  perimissions.toList();
    }

    fun openAppSettings(activity: Activity, requestCode: Int) {

        // The package: URI selects this app's own details page.
        val appPackage = TaxiApplication.instance.applicationContext.packageName
        var intent =  Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$appPackage"))
        // The result comes back to onActivityResult with this requestCode when the user returns,
        // and the toast is shown right after the settings screen is launched.
        activity.startActivityForResult(intent, requestCode)
        Toast.makeText(
            activity,
            StringRes.permissionSettingsHint,
            Toast.LENGTH_LONG
        ).show()
    }
}
