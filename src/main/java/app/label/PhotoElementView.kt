/*
 * Shows one photo slot of a registration form: a header, an optional sample image loaded from a
 * URL, and a preview frame. Tapping the empty frame opens a camera-or-gallery dialog, and tapping
 * a filled frame opens a full-screen viewer. Every launch goes through the context cast to
 * frmRegister, using the request codes held in the companion object. currentBitmap is the single
 * source for getData, which sends it as a Base64 JPEG, and setData decodes that same encoding back
 * into a preview through setPreviewBitmap. Each viewer launch overwrites one fixed file under the
 * preferences' files path, and deleteSavedImage removes that file.
 */
package app.label

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.util.AttributeSet
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import j3.ImageTransform

import m3.ImageLoader

import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.register.frmRegister
import rhen.taxiandroid.ngui.register.frmRegisterPhotoViewer
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.LoadImage

import app.resources.DimenRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ViewIds

/**
 * numPhotoInScreen is passed to the host through setSelectedPhotoIndex just before the photo
 * source dialog opens for an empty slot.
 */
class PhotoElementView(context: Context,
                       val descrView: LoadImage, val numPhotoInScreen: Int,
                       attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {

    /**
     * The three request codes are distinct so the host's activity-result handling can tell camera,
     * gallery and viewer results apart; the getters expose them outside the class.
     */
    companion object {
        private const val requestCodeCamera = 0
        private const val requestCodeGallery = 1
        private const val requestCodeViewer = 2
        private const val shownImageFileName = "showed_image.jpg"

        fun getShownImageFileName(): String {
            return shownImageFileName
        }

        fun getRequestCodeCamera(): Int {
            return requestCodeCamera
        }

        fun getRequestCodeGallery(): Int {
            return requestCodeGallery
        }

        fun getRequestCodeViewer(): Int {
            return requestCodeViewer
        }

        /**
         * Builds the same path as saveBitmapToFile, so it removes the file the viewer was last
         * given; the delete result is ignored, so a missing file is not an error.
         */
        fun deleteSavedImage(context: Context) {
            val prefs = (context.applicationContext as TaxiApplication).prefs
            val photoStorageDir = File(prefs.getFilesPath())
            val file = File(photoStorageDir, getShownImageFileName())
            file.delete()
        }
    }

    /**
     * Holds the unrounded picture last passed to setPreviewBitmap; null means the slot is empty.
     * The delete button clears it.
     */
    private var currentBitmap: Bitmap? = null

    /**
     * Кэш для вьюшек, помогает уменьшить количество вызовов findViewById
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Only successful lookups are cached, so a missing id is looked up again on every call; a view
     * of the wrong type yields null through as?, and the callers' !! then throws.
     */
    private fun <T : View> findCachedView(id: Int): T? {

        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        @Suppress("UNCHECKED_CAST")
        return view as? T
    }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(LayoutRes.photoElement, this)

        // The preview width is the screen width minus both horizontal margins, and the height is
        // 3/4 of that with integer division done first: 1002 px gives 1002/4 = 250, then 250*3 =
        // 750. The same params object is assigned to both the photo and its background.
        val params = findCachedView<ImageView>(ViewIds.photoImage)!!.layoutParams
        val screenWidth = resources.displayMetrics.widthPixels - resources.getDimension(DimenRes.horizontalMargin).toInt() * 2
        params.width = screenWidth
        params.height = screenWidth / 4 * 3
        findCachedView<ImageView>(ViewIds.photoImage)!!.layoutParams = params
        findCachedView<ImageView>(ViewIds.photoBackground)!!.layoutParams = params

        // The sample takes half the preview height at a 4:3 ratio: a height of 750 gives 375, and
        // 375/3*4 = 500 wide.
        val deleteImageParams = findCachedView<ImageView>(ViewIds.sampleImage)!!.layoutParams
        deleteImageParams.height = params.height / 2
        deleteImageParams.width = deleteImageParams.height / 3 * 4
        findCachedView<ImageView>(ViewIds.sampleImage)!!.layoutParams = deleteImageParams

        if (!descrView.url.isNullOrEmpty()) {
            findCachedView<LinearLayout>(ViewIds.sampleLayout)!!.visibility = View.VISIBLE
            ImageLoader.Builder(context)
                    .transformation(ImageTransform(context))
                    .build()
                    .add(descrView.url)
                    .placeholder(DrawableRes.photoPlaceholder)
                    .into(findCachedView<ImageView>(ViewIds.sampleImage)!!)
        }

        findCachedView<TextView>(ViewIds.headText)!!.text = descrView.head

        // A tap while the sample has a drawable writes that bitmap to the shared viewer file and
        // opens the viewer with the file URI.
        findCachedView<ImageView>(ViewIds.sampleImage)!!.setOnClickListener {
            val drawable = findCachedView<ImageView>(ViewIds.sampleImage)!!.drawable
            if (drawable != null) {
                val bitmap = (drawable as BitmapDrawable).bitmap
                val viewerImageFile = saveBitmapToFile(bitmap)

                val showIntent = Intent(context, frmRegisterPhotoViewer::class.java)
                showIntent.putExtra(frmRegisterPhotoViewer.getFilePathKey(), viewerImageFile.toURI().toString())
                (context as frmRegister).startActivityForResult(showIntent, requestCodeViewer)
            }
        }

        // setImageResource(0) clears the drawable, so validate sees the slot as empty again, and
        // getData returns null because currentBitmap is cleared.
        findCachedView<ImageView>(ViewIds.deleteButton)!!.setOnClickListener {
            updateViewState(false)
            val cameraImage = findCachedView<ImageView>(ViewIds.photoImage)!!
            currentBitmap = null
            cameraImage.setBackgroundResource(DrawableRes.photoPlaceholder)
            cameraImage.setImageResource(0)
        }

        findCachedView<FrameLayout>(ViewIds.photoContainer)!!.setOnClickListener {
            // With a photo present the tap opens the viewer; otherwise the host is told which slot
            // is picking before the source dialog appears.
            if (currentBitmap != null) {
                val viewerImageFile = saveBitmapToFile(currentBitmap!!)

                val showIntent = Intent(context, frmRegisterPhotoViewer::class.java)
                showIntent.putExtra(frmRegisterPhotoViewer.getFilePathKey(), viewerImageFile.toURI().toString())
                (context as frmRegister).startActivityForResult(showIntent, requestCodeViewer)
            } else {
                (context as frmRegister).setSelectedPhotoIndex(numPhotoInScreen)
                showPhotoSourceDialog(context)
            }
        }
    }

    /**
     * Quality 100 keeps the JPEG near lossless; Base64.DEFAULT wraps its output into lines, and
     * decodeBase64Bitmap reads that format back.
     */
    private fun encodeBitmap(bitmap: Bitmap) : String {

        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)

        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Names the file JPEG_<timestamp>_<random suffix>.jpg in the files path and records its
     * absolute path on the host, since the camera app writes there rather than returning a bitmap.
     * An IOException propagates to dispatchTakePicture.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {

        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val prefs = (context.applicationContext as TaxiApplication).prefs
        val photoStorageDir = File(prefs.getFilesPath())
        photoStorageDir.mkdirs()
        val imageFileName = "JPEG_" + timeStamp + "_"
        val imageFile = File.createTempFile(imageFileName, ".jpg", photoStorageDir)
        (context as frmRegister).setPhotoPath(imageFile.absolutePath)
        return imageFile
    }

    /**
     * Fills an opaque rounded rectangle the size of the bitmap, then draws the bitmap with SRC_IN
     * so its pixels survive only inside that shape, leaving the corners transparent; the fill
     * colour only supplies alpha.
     */
    private fun roundCorners(bitmap: Bitmap, radius: Int) : Bitmap {

        val output: Bitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val color = 0xff424242.toInt()
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        val roundRadius = radius.toFloat()

        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color

        canvas.drawRoundRect(rectF, roundRadius, roundRadius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * Returns without doing anything when no app handles ACTION_IMAGE_CAPTURE or when the target
     * file can't be created.
     */
    private fun dispatchTakePicture() {

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Ensure that there's a camera activity to handle the intent

        takePictureIntent.resolveActivity(context.packageManager) ?: return

        // Create the File where the photo should go

        val photoFile: File? = try {
            createImageFile()
        } catch (ex: IOException) {
            null
        }
        // Continue only if the File was successfully created

        if (photoFile != null) {
            // The FileProvider authority is the package name, so it has to match the provider the
            // app declares, or getUriForFile throws.
            val photoURI = FileProvider.getUriForFile(context,
                    context.packageName, photoFile)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            (context as frmRegister).startActivityForResult(takePictureIntent, requestCodeCamera)
        }
    }

    /**
     * Opens the system image picker on external media; the chosen image comes back to the host
     * under requestCodeGallery.
     */
    private fun dispatchPickImage() {

        val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        (context as frmRegister).startActivityForResult(pickPhoto, requestCodeGallery)
    }

    /**
     * Uses one fixed file name, so each call overwrites the previous image at quality 70; write
     * errors are only printed, and the file is returned either way.
     */
    private fun saveBitmapToFile(bitmap: Bitmap): File {
        val prefs = (context.applicationContext as TaxiApplication).prefs
        val shownImageDir = File(prefs.getFilesPath())
        shownImageDir.mkdirs()
        val file = File(shownImageDir, getShownImageFileName())
        try {
            val out = FileOutputStream(file)

            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
            out.flush()
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }

    /**
     * The tapped item is matched by its label text, so the labels in items and in the when
     * branches must stay identical.
     */
    private fun showPhotoSourceDialog(context: Context) {

        val items = arrayOf<CharSequence>("Сделать фото", "Из галереи")
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Выберите действие:")
        builder.setItems(items) { dialog, item ->
            when {
                items[item] == "Сделать фото" -> dispatchTakePicture()
                items[item] == "Из галереи" -> dispatchPickImage()
            }
        }
        builder.show()
    }

    /**
     * Returns the header text plus ", " and turns it red only for a required slot with no
     * displayed image; otherwise it returns an empty string. resetHighlight restores black.
     */
    override fun validate(): String {

        var descr = ""
        if (descrView.required && findCachedView<ImageView>(ViewIds.photoImage)!!.drawable == null) {
            findCachedView<TextView>(ViewIds.headText)!!.setTextColor(Color.RED)
            descr += findCachedView<TextView>(ViewIds.headText)!!.text.toString() + ", "
        }
        return descr
    }

    override fun resetHighlight() {
        findCachedView<TextView>(ViewIds.headText)!!.setTextColor(Color.BLACK)
    }

    /**
     * The id is always sent; the value is null when no photo is set.
     */
    override fun getData() : ElementData {
        return ElementData(descrView.id, if (currentBitmap != null) encodeBitmap(currentBitmap!!) else null)
    }

    /**
     * true shows the delete button and hides the add icon and sample; false reverses this, but
     * shows the sample only when the spec has a URL.
     */
    fun updateViewState(hasPreview: Boolean) {

        if (hasPreview) {
            findCachedView<ImageView>(ViewIds.deleteButton)!!.visibility = View.VISIBLE
            findCachedView<ImageView>(ViewIds.addPhotoIcon)!!.visibility = View.GONE
            findCachedView<LinearLayout>(ViewIds.sampleLayout)!!.visibility = View.GONE
        } else {
            findCachedView<ImageView>(ViewIds.deleteButton)!!.visibility = View.GONE
            findCachedView<ImageView>(ViewIds.addPhotoIcon)!!.visibility = View.VISIBLE
            if (!descrView.url.isNullOrEmpty()) {
                findCachedView<LinearLayout>(ViewIds.sampleLayout)!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Non-null data is treated as a Base64 string. If it decodes to no bitmap, the preview stays
     * unchanged, but the controls still switch to the filled state.
     */
    fun setData(elementData: ElementData) {

        if (elementData.data != null) {
            decodeBase64Bitmap((elementData.data as? String) ?: "")?.run { setPreviewBitmap(this) }

            updateViewState(true)
        } else {
            updateViewState(false)
        }
    }

    fun setRemark(remark: String) {
        findCachedView<TextView>(ViewIds.remarkText)!!.text = remark
        findCachedView<TextView>(ViewIds.remarkText)!!.visibility = View.VISIBLE
    }

    /**
     * Skips everything up to the first comma, so "data:image/jpeg;base64,AAAA" decodes "AAAA".
     * Without a comma, indexOf gives -1 and the whole string is used. Malformed input returns
     * null.
     */
    private fun decodeBase64Bitmap(imageEncoded: String): Bitmap? {

        return try {
            val imageDataBytes = Base64.decode(imageEncoded.substring(imageEncoded.indexOf(",") + 1), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(imageDataBytes, 0, imageDataBytes.size)
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Scales the corner radius by how much the ImageView will shrink the bitmap, checking width
     * first: a bitmap 3000 wide in a 750 px view gives 4.0, so a 16 px corner becomes 64 px on the
     * bitmap. The original is stored and only the rounded copy is shown.
     */
    fun setPreviewBitmap(bitmap: Bitmap) {

        currentBitmap = bitmap
        val photoImage = findCachedView<ImageView>(ViewIds.photoImage)!!

        val scale = if (bitmap.width > photoImage.layoutParams.width) (bitmap.width / photoImage.layoutParams.width.toDouble())
        else (if (bitmap.height > photoImage.layoutParams.height) bitmap.height / photoImage.layoutParams.height.toDouble() else 1.0)
        val dimUnit = resources.getDimension(DimenRes.cornerRadius).toDouble()
        val radius = (dimUnit * scale).toInt()
        photoImage.setImageBitmap(roundCorners(bitmap, radius))
        photoImage.setBackgroundColor(Color.TRANSPARENT)
    }
}
