/*
 * Full-screen viewer for one image, passed as a URI string in the extras under the key returned by
 * getFilePathKey. onCreate decodes the image through the ContentResolver and shows it in a
 * zoomable TouchImageView. If the image cannot be opened or decoded, the activity finishes. The
 * close button also just finishes it.
 */
package rhen.taxiandroid.ngui.register

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.ortiz.touchview.TouchImageView

import java.io.FileNotFoundException

import rhen.taxiandroid.ngui.TaxiApplication

import app.resources.LayoutRes
import app.resources.ViewIds

class frmRegisterPhotoViewer : Activity() {

    private val viewCache = mutableMapOf<Int, View>()

    private fun <T : View> findCachedView(id: Int): T? {
        return viewCache.getOrPut(id) { findViewById(id) ?: return null } as T?
    }

    companion object {
        private val FILE_PATH_KEY = "paramFilePath"

        fun getFilePathKey() = FILE_PATH_KEY

        private fun onCloseClick(viewer: frmRegisterPhotoViewer,  view: View) {
            viewer.finish()
        }
    }

    private fun showBitmap(bmp: Bitmap) {
        findCachedView<TouchImageView>(ViewIds.ivPhoto)!!.setImageBitmap(Bitmap.createScaledBitmap(bmp, bmp.width, bmp.height, false))
    }

    /**
     * Returns null when the resolver gives no stream, the file is not found or BitmapFactory
     * cannot decode the data; use closes any opened stream.
     */
    fun loadBitmap(uri: Uri): Bitmap? {
        try {
            val stream = contentResolver.openInputStream(uri) ?: return null
            return stream.use { BitmapFactory.decodeStream(it) }
        } catch (e: FileNotFoundException) {
            return null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.form_register_photo_viewer)
        // Extras are required here; starting the viewer without any throws.
        val extras = intent.extras!!
        val fileUri = Uri.parse(extras.getString(FILE_PATH_KEY))
        val bitmap = loadBitmap(fileUri)
        // finish() does not leave onCreate, so the check below still keeps showBitmap from getting
        // null while the close button is wired.
        if (bitmap==null) finish()
        if (bitmap != null) {
            showBitmap(bitmap)
        }
        findCachedView<Button>(ViewIds.btnClose)!!.setOnClickListener { view ->   onCloseClick(this, view) }
    }

    override fun onStart() {
        TaxiApplication.instance.tracker.setActivity(this)
        super.onStart()
    }
}
