/*
 * Checks the rules of frmPhotoOsmotr itself after a login to the stands: forced orientation, flash
 * cycling, grid layout, the send guard and an empty start. openInspectionAgain registers a back
 * camera, has the session fetch the inspection info, and starts the screen from the stands screen.
 * Because it is separate from the login, a test can change the session between the two steps, as
 * newInspectionStartsEmpty does.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.Camera
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import res.R
import rhen.taxiandroid.protocol.PacketFirstOsmotrRequest

/** Issue 10: the rules of the inspection screen */
@RunWith(RobolectricTestRunner::class)
class PhotoRulesTest {
    private val s = StandsTestSupport()

    @After
    fun tearDown() = s.stop()

    private fun openInspection(): frmPhotoOsmotr {
        s.loginToStands()
        return openInspectionAgain()
    }

    /** Landscape is forced for this screen only; the device's orientation setting stays */
    @Test
    fun landscapeForcedAndSettingKept() {
        // The stored orientation is read before opening; the screen must force landscape without
        // writing that value back.
        val before = TaxiApplication.instance.prefs.getOrientation()
        val photo = openInspection()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, photo.requestedOrientation)
        assertEquals(before, TaxiApplication.instance.prefs.getOrientation())
    }

    /** The flash button cycles off, on, auto and sets the camera so */
    @Test
    fun flashCycles() {
        val photo = openInspection()
        // The screen's private camera field is read by reflection so its parameters can be read
        // after each click.
        val camera = frmPhotoOsmotr::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(photo) as Camera
        // Three clicks from the starting mode must give the three modes in this order.
        val modes = (1..3).map { photo.findViewById<android.widget.Button>(R.id.btn_flash).performClick(); camera.parameters.flashMode }
        assertEquals(listOf("off", "on", "auto"), modes)
    }

    /** The last row's cells, a full row too, get the bottom panel's height */
    @Test
    fun lastRowMakesRoomForBottomPanel() {
        val photo = openInspection()
        val grid = photo.findViewById<GridView>(R.id.grid_photos)
        val bottom = photo.findViewById<View>(R.id.layout_bottom).height
        // Position 2 is the last of the three cells, and the panel height must be added even
        // though that row is full.
        val cell = grid.adapter.getView(2, null, grid)
        // A bottom panel with zero height fails here rather than passing trivially; the cell must
        // be taller than its image plus the panel.
        assertTrue(bottom > 0 && cell.layoutParams.height > cell.findViewById<ImageView>(R.id.iv_photo).layoutParams.height + bottom)
    }

    /** Nothing is sent while a shot is missing */
    @Test
    fun sendNeedsEveryShot() {
        val photo = openInspection()
        // With no shots taken, pressing shot acts as send and must stop at the alert.
        photo.onClickBtnShot(s.click(photo))
        assertEquals("Для отправки фотографий необходимо сделать все снимки",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        Thread.sleep(300)
        assertTrue(s.dispatch.getReceived(PacketFirstOsmotrRequest::class.java).isEmpty())
    }

    /** A new inspection (hints not judged yet) starts with empty slots, whatever was sent before */
    @Test
    fun newInspectionStartsEmpty() {
        s.loginToStands()
        // the photos a former inspection sent
        s.session.osmotrExtras.photos.addAll(listOf(ByteArray(10), ByteArray(10), ByteArray(10)))
        val photo = openInspectionAgain()
        val grid = photo.findViewById<GridView>(R.id.grid_photos)
        for (i in 0 until grid.adapter.count) {
            assertEquals(View.VISIBLE, grid.adapter.getView(i, null, grid).findViewById<ImageView>(R.id.iv_plus).visibility)
        }
    }

    private fun openInspectionAgain(): frmPhotoOsmotr {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // The session fetches the inspection info before the screen starts.
        s.session.getAddInfoPhoto()
        s.stands.startActivity(Intent(s.stands, frmPhotoOsmotr::class.java))
        return s.awaitNew(frmPhotoOsmotr::class.java)
    }
}
