package rhen.taxiandroid.ngui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.widget.GridView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import res.R
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest
import rhen.taxiandroid.protocol.PacketPhotoPartRequest
import java.io.ByteArrayOutputStream

/** Issue 10: the photo inspection the server asks for, sent whole; and its delay */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhotoOsmotrTest.PictureCamera::class])
class PhotoOsmotrTest {
    private val s = StandsTestSupport()

    /** The legacy camera's shadow, handing the test's picture to the JPEG callback */
    @Implements(Camera::class)
    class PictureCamera : ShadowCamera() {
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            // ShadowCamera keeps the real Camera in its private realCamera field; it is read by
            // reflection because the callback takes the Camera instance.
            val camera = ShadowCamera::class.java.getDeclaredField("realCamera").apply { isAccessible = true }.get(this) as Camera
            // Only the JPEG callback is called, with the bytes in picture; the shutter and raw
            // callbacks are left alone.
            jpeg?.onPictureTaken(picture, camera)
        }

        companion object {
            /**
             * It stays empty until a test sets it.
             */
            var picture = ByteArray(0)
        }
    }

    @After
    fun tearDown() = s.stop()

    private fun jpeg(w: Int, h: Int, color: Int = Color.BLACK): ByteArray {
        val out = ByteArrayOutputStream()
        // This builds a solid bitmap of the given size and color and compresses it as a JPEG at
        // quality 90; the color lets the test tell the retaken shot apart after resizing.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    private fun blockScreen(): frmBlockByState {
        s.loginToStands()
        // Camera 0 is registered as back-facing, so the screen has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // The delay note is put on the crew record before the state push, so it arrives with the
        // block state.
        s.dispatch.crew(101).put("photoDelayNote", "Отложить")
        s.dispatch.pushState(101, PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_PHOTO, "Пройдите фотоосмотр", 0)
        return s.awaitNew(frmBlockByState::class.java)
    }

    private fun shoot(photo: frmPhotoOsmotr, position: Int?) {
        if (position != null) {
            val grid = photo.findViewById<GridView>(R.id.grid_photos)
            // Clicking through the grid selects the slot; a null position keeps the slot already
            // chosen, as after a retake.
            grid.performItemClick(grid.adapter.getView(position, null, grid), position, 0)
        }
        // The first press takes the picture.
        photo.onClickBtnShot(s.click(photo))
        // The screen's private camera field is read by reflection so its shadow can be checked.
        val camera = frmPhotoOsmotr::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(photo) as Camera
        // Autofocus completes only if the screen asked for it; reporting success lets the picture
        // be taken, and pump runs the posted JPEG callback.
        if (shadowOf(camera).hasRequestedAutoFocus()) shadowOf(camera).invokeAutoFocusCallback(true, camera)
        s.t.pump()
        photo.onClickBtnShot(s.click(photo)) // accept the shot
        s.t.pump()
    }

    /** P1: three hints, three shots, one retaken; the stand-in receives three whole photos and moves the state on */
    @Test
    fun wholeInspectionIsSent() {
        val block = blockScreen()
        // The main action asks for confirmation first; confirming it opens frmPhotoOsmotr.
        block.onClickBtnMainAction(s.click(block))
        s.confirm(block)
        val photo = s.awaitNew(frmPhotoOsmotr::class.java)
        // Three hints give three slots.
        assertEquals(3, photo.findViewById<GridView>(R.id.grid_photos).adapter.count)
        PictureCamera.picture = jpeg(1280, 960)
        shoot(photo, 0)
        shoot(photo, 1)
        shoot(photo, 2)
        // look at the second shot and take it again
        val grid = photo.findViewById<GridView>(R.id.grid_photos)
        grid.performItemClick(grid.adapter.getView(1, null, grid), 1, 0)
        photo.onClickBtnShot(s.click(photo)) // retake
        // A smaller red picture marks the retaken slot apart from the black ones.
        PictureCamera.picture = jpeg(640, 360, Color.RED)
        shoot(photo, null)
        photo.onClickBtnShot(s.click(photo)) // send
        // Sending is complete when the session's client state becomes the photo-confirm state.
        s.t.await("state moved on") { s.session.clientState.state.takeIf { it == PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_PHOTO_CONFIRM } }
        val parts = s.dispatch.getReceived(PacketPhotoPartRequest::class.java)
        assertTrue(parts.all { it.data.size <= 5120 })
        // the stand-in joined three whole photos: the shots resized to 640x480, the retaken one (640 wide, kept as it is) in slot 2
        val photos = s.dispatch.getReceivedPhotos(101)
        assertEquals(3, photos.size)
        val sizes = photos.map { p -> BitmapFactory.decodeByteArray(p, 0, p.size).let { it.width to it.height } }
        assertEquals(listOf(640 to 480, 640 to 360, 640 to 480), sizes)
        // (320, 180) is the center of the 640x360 shot; a red channel over 200 allows for JPEG
        // loss on a pure red.
        assertTrue(BitmapFactory.decodeByteArray(photos[1], 0, photos[1].size).getPixel(320, 180).let { Color.red(it) > 200 })
        s.t.await("photos kept") { s.session.osmotrExtras.photos.takeIf { it.size == 3 } }
        assertTrue(photos.indices.all { photos[it].contentEquals(s.session.osmotrExtras.photos[it]) })
    }

    /** P1: the block screen's delay button puts the inspection off */
    @Test
    fun inspectionIsDelayed() {
        val block = blockScreen()
        // The delay button alone returns the client state to OK, with no photos sent.
        block.onClickBtnPhotoosmotr(s.click(block))
        s.t.await("state moved on") { s.session.clientState.state.takeIf { it == PacketClientStateChangedRequest.CLIENT_STATE_OK } }
    }
}
