/*
 * Runs a photo inspection: a grid of required shots, one slot per hint record, a camera screen to
 * take each shot, a review step to accept or retake it, and a background upload of all photos in
 * 5120-byte chunks. Control runs through handleAction, a state machine keyed on the current mode
 * and an action code. It changes the mode, then posts updateView to the main thread to set labels,
 * icons and visibility. photoDataList is the shared state: buildPhotoList fills it, addPhotoToList
 * replaces a slot after each accepted shot, and the upload reads it. The camera is opened in
 * onResume or surfaceCreated, configured by setupCamera and released in onPause.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.IOException

import rhen.taxiandroid.protocol.PhotoRecord

import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ViewIds

import org.slf4j.LoggerFactory

/**
 * The activity is its own surface, autofocus and picture callback. onClick is empty, so the shot
 * and cancel buttons act only through the public methods that take a View.
 */
@Suppress("DEPRECATION")
class frmPhotoOsmotr : BaseActivity(), SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback, Camera.AutoFocusCallback {

    /**
     * Raw JPEG of the last shot, copied from the camera's array. It is cleared before each shot
     * and on preview reset or retake, and read by ACTION_PHOTO_READY and addPhotoToList.
     */
    private var photoBuffer: ByteArray? = null
    /**
     * Null while released. onPause nulls it so that onResume and surfaceCreated open a camera
     * again.
     */
    private var camera: Camera? = null

    private lateinit var preview: SurfaceView
    private lateinit var surfaceHolder: SurfaceHolder
    private lateinit var displayMetrics: DisplayMetrics

    /**
     * Index of the byte sendPhotoChunks is copying. It is written on the upload thread and read
     * later by posted progress updates, which divide it by 1024 to get KB.
     */
    private var writeOffset = 0
    /**
     * Index passed to Camera.open. openCamera sets it, and switchCamera flips it between the
     * values of the two facing constants.
     */
    private var cameraId = 0
    /**
     * Always one of the MODE_ constants. The activity starts in the grid.
     */
    private var mode = MODE_GRID
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity. Work
     * posted here from the upload thread therefore runs on the main thread.
     */
    private val mainHandler = Handler()

    /**
     * Created by handler and dismissed by dismissHandler. Null when no dialog is shown.
     */
    private var progressDialog: ProgressDialog? = null

    private lateinit var gridPreviewAdapter: PhotoGridAdapter
    private val log = LoggerFactory.getLogger(frmPhotoOsmotr::class.java)
    /**
     * Defaults to auto. loadFlashModes forces it to off when the camera lacks auto, and
     * flashClickListener cycles it.
     */
    private var flashMode = Camera.Parameters.FLASH_MODE_AUTO
    /**
     * Holds one entry per hint, in hint order. Entries are only replaced, never added or removed,
     * so positions stay aligned with the hints and with the photo numbers used in the upload.
     */
    private lateinit var photoDataList: MutableList<PhotoData>
    /**
     * Grid position of the slot being shot or viewed. addPhotoToList writes the accepted photo to
     * this position.
     */
    private var selectedIndex = 0

    /**
     * Decodes the JPEG, scales it to exactly MAX_IMAGE_WIDTH by MAX_IMAGE_HEIGHT without keeping
     * the aspect ratio, and re-encodes it at quality 70. Height comes before width. For example, a
     * 1280x960 input with (480, 640) gets scale 0.5 on both axes and becomes 640x480.
     */
    fun resizeJpeg(input: ByteArray, MAX_IMAGE_HEIGHT: Int, MAX_IMAGE_WIDTH: Int): ByteArray {
        val originalImage: Bitmap? = BitmapFactory.decodeByteArray(input, 0, input.size)

        if (originalImage == null) {
            log.info("BitmapFactory.decodeByteArray failed !")
            return input
        }

        val srcWidth = originalImage.getWidth()
        val srcHeight = originalImage.getHeight()
        // surfaceCreated asks the camera for 640x480, so a picture already 640 wide is returned
        // without re-encoding. Its height is not checked.
        if (srcWidth == 640) {
            return input
        }

        val scaleWidth = MAX_IMAGE_WIDTH.toFloat() / srcWidth
        val scaleHeight = MAX_IMAGE_HEIGHT.toFloat() / srcHeight

        // Create a matrix for the scaling and add the scaling data
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)

        // Create the scaled bitmap
        val scaledBitmap: Bitmap =
            Bitmap.createBitmap(originalImage, 0, 0, srcWidth, srcHeight, matrix, false)

        val bos = ByteArrayOutputStream()
        // Quality 70 is the same JPEG quality surfaceCreated sets on the camera.
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos)
        return bos.toByteArray()
    }

    /**
     * Pairs a hint record with its JPEG bytes. Null or empty bytes mean the slot still needs a
     * photo.
     */
    private class PhotoData(val record: PhotoRecord, val photoBytes: ByteArray?)

    /**
     * Cell sizes are read from previewWidth when the adapter is built, so it must be built after
     * onCreate sets previewWidth.
     */
    private inner class PhotoGridAdapter(private val columns: Int) : BaseAdapter() {

        /**
         * Cells are 4:3. With previewWidth 1920 and 3 columns, a cell is 640 wide and 640/4*3 =
         * 480 high. The division comes first, so a 650 width gives 162*3 = 486.
         */
        private val CELL_SIZE = previewWidth / columns
        private val CELL_H_SIZE = CELL_SIZE / 4 * 3
        private var items = mutableListOf<PhotoData>()

        /**
         * Keeps a reference to the caller's list, not a copy, so slots replaced in photoDataList
         * show up after notifyDataSetChanged.
         */
        fun setItems(photoDataList: MutableList<PhotoData>) {
            items = photoDataList
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): PhotoData {
            return items.get(position)
        }

        override fun getItemId(position: Int): Long {
            // Every item reports id 0, so the grid has no stable ids.
            return 0
        }

        /**
         * Reuses convertView and sets cell layout params only on newly inflated rows. Each call
         * re-decodes the slot's JPEG. A state icon appears only for slots that have a photo and a
         * non-null isAccepted.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            if (row == null) {
                row = layoutInflater.inflate(LayoutRes.photo_osmotr_grid_item, parent, false)
                row!!.layoutParams = AbsListView.LayoutParams(CELL_SIZE, CELL_H_SIZE)
            }
            val icon = row.findViewById<ImageView>(ViewIds.iv_photo)
            val ivPlus = row.findViewById<ImageView>(ViewIds.iv_plus)
            val ivState = row.findViewById<ImageView>(ViewIds.iv_state)
            val tvName = row.findViewById<TextView>(ViewIds.tv_hint)
            val item = getItem(position)
            tvName.text = item.record.hint
            val lp = icon.layoutParams
            // The thumbnail is inset 16 dp from the cell on each axis.
            lp.width = CELL_SIZE - dpToPx(16)
            lp.height = CELL_H_SIZE - dpToPx(16)
            icon.layoutParams = lp

            // cells of the last row get extra height for the bottom panel
            val mod = (items.size - 1).rem(columns) + 1
            // Picks the cells of the last row. For example, with 7 items and 3 columns, mod is 1,
            // and 7 - 1 - 1 - position < 0 holds only for position 6; with 6 items, for 3 to 5.
            if (items.size - 1 - mod - position < 0) {
                val rowParams = row.layoutParams
                // Adds the bottom panel's current measured height to this cell's height.
                rowParams.height = CELL_H_SIZE + findViewById<LinearLayout>(ViewIds.layout_bottom).height
                row.layoutParams = rowParams
            }
            // Cleared first so that a recycled row does not keep the previous item's accept or
            // reject icon.
            ivState.setImageDrawable(null)

            if (getItem(position).photoBytes != null) {
                val accepted = getItem(position).record.isAccepted
                if (accepted != null) {
                    if (accepted) {
                        ivState.setImageDrawable(resources.getDrawable(DrawableRes.ic_accept))
                    } else {
                        ivState.setImageDrawable(resources.getDrawable(DrawableRes.ic_reject))
                    }
                }
                val decodeByteArray = BitmapFactory.decodeByteArray(
                    getItem(position).photoBytes, 0,
                    getItem(position).photoBytes!!.size
                )
                // The bitmap is scaled to the full cell, not to the smaller icon size set above.
                icon.setImageBitmap(
                    Bitmap.createScaledBitmap(
                        decodeByteArray,
                        CELL_SIZE, CELL_H_SIZE,
                        false
                    )
                )
                // The plus marker shows only on empty slots.
                ivPlus.visibility = View.INVISIBLE
            } else {
                icon.setImageResource(DrawableRes.photo_placeholder)
                ivPlus.visibility = View.VISIBLE
            }

            return row
        }

        private fun dpToPx(dp: Int): Int {
            // Divides by 160 after multiplying. At 480 dpi, 16 dp is 48 px; at 240 dpi, 24 px.
            return dp * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Reset so that onResume and surfaceCreated always open the camera.
        camera = null
        // the value is temporarily overridden while the base activity is created
        val prefs = (applicationContext as TaxiApplication).prefs
        val previousValue = prefs.getOrientation()
        // The value written here is the one active while the base class creates the activity.
        prefs.setOrientation(1)

        super.onCreate(savedInstanceState)

        // Restored right after, so the saved preference is unchanged once creation is done.
        prefs.setOrientation(previousValue)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Must run before setContentView on the next line. Android rejects window features
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.frm_photo_osmotr)

        displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // previewWidth always gets the longer screen side, whatever the current orientation. A
        // 1080x1920 portrait screen gives previewWidth 1920 and previewHeight 1080.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            previewWidth = displayMetrics.widthPixels
            previewHeight = displayMetrics.heightPixels
        } else {
            previewWidth = displayMetrics.heightPixels
            previewHeight = displayMetrics.widthPixels
        }

        // Hint and rejection texts are capped at half the long side.
        findViewById<TextView>(ViewIds.tv_hint).setMaxWidth(previewWidth / 2)
        findViewById<TextView>(ViewIds.tv_rejection).setMaxWidth(previewWidth / 2)

        // The !! throws if the session holds no photo inspection response.
        val photoHintList = session.getPhotoOsmotrResponse()!!.photoHintList

        photoDataList = buildPhotoList(photoHintList)

        findViewById<GridView>(ViewIds.grid_photos).setNumColumns(3)

        // 3 columns here match setNumColumns above. The adapter's cell width depends on this
        // count.
        gridPreviewAdapter = PhotoGridAdapter(3)
        gridPreviewAdapter.setItems(photoDataList)

        findViewById<GridView>(ViewIds.grid_photos).adapter = gridPreviewAdapter
        // An empty slot opens the camera: ACTION_RESET in preview mode starts the preview. A
        // filled slot shows its photo full size.
        findViewById<GridView>(ViewIds.grid_photos)
            .onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                selectedIndex = position
                if (photoDataList.get(selectedIndex).photoBytes == null ||
                    photoDataList.get(selectedIndex).photoBytes!!.isEmpty()
                ) {
                    mode = MODE_PREVIEW
                    handleAction(ACTION_RESET)
                } else {
                    mode = MODE_PHOTO_VIEW
                    handleAction(ACTION_SHOW_PHOTO)
                }
            }

        // Camera configuration and the first preview start happen in surfaceCreated, which this
        // callback registration triggers.
        preview = findViewById<SurfaceView>(ViewIds.surface_preview).also {
            surfaceHolder = it.holder
            surfaceHolder.addCallback(this)
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        }

        // switchCamera ignores clicks outside preview mode.
        findViewById<Button>(ViewIds.btn_switch_camera).setOnClickListener { switchCamera() }
        findViewById<Button>(ViewIds.btn_flash).setOnClickListener(flashClickListener)
    }

    /**
     * Cycles through flashModes in their load order: off, on, auto. With [off, on, auto] and auto
     * current, the index becomes 3, which is past the last index 2, so it wraps to off. A
     * flashMode not in the list gives indexOf -1, which steps to index 0.
     */
    private val flashClickListener = View.OnClickListener {
        if (flashModes.size == 1) {
            // nothing to switch
        } else {
            var currModeIndx = flashModes.indexOf(flashMode)
            if (++currModeIndx <= (flashModes.size - 1))
                flashMode = flashModes[currModeIndx]
            else
                flashMode = flashModes[0]
            updateFlashIcon()
            applyFlashMode()
        }
    }

    /**
     * Reads the parameters, changes only the flash mode and writes them back. If the camera
     * rejects the mode, setParameters throws, the exception is ignored and the camera keeps its
     * old settings.
     */
    private fun applyFlashMode() {
        camera?.let {
            val params = it.parameters
            params.flashMode = flashMode
            try {
                it.parameters = params
            } catch (e: Exception) {
                // do nothing
            }
        }
    }

    /**
     * Back is always consumed. The screen is left only through the cancel flow.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)
    }

    /**
     * What cancel means depends on the mode inside handleAction.
     */
    fun onbtnClickCancel(view: View) {
        handleAction(ACTION_CANCEL)
    }

    override fun onClick(v: View) {
        // not used
    }

    /**
     * One button whose meaning follows the mode: shoot in preview, accept in review, send in grid,
     * retake in photo view. While shooting or focusing, clicks do nothing.
     */
    fun onClickBtnShot(view: View) {
        if (mode == MODE_PREVIEW) {
            handleAction(ACTION_SHOOT)
        } else if (mode == MODE_REVIEW) {
            // on ok после фотки
            handleAction(ACTION_ACCEPT)
        } else if (mode == MODE_GRID) {
            // отправка возможна только когда сделаны все фотки
            for (p in photoDataList) {
                // Any empty slot blocks the upload. Only a warning dialog is shown and no action
                // is sent.
                if (p.photoBytes == null || p.photoBytes.size == 0) {
                    val ad = AlertDialog.Builder(this)
                    ad.setTitle("Предупреждение")
                        .setMessage("Для отправки фотографий необходимо сделать все снимки")
                        .setCancelable(true)
                        .setPositiveButton("Ок", null)
                    ad.create().show()
                    return
                }
            }
            handleAction(ACTION_SEND)
        } else if (mode == MODE_PHOTO_VIEW) {
            handleAction(ACTION_RETAKE)
        }
    }

    /**
     * Releasing here and nulling the field makes onResume open the camera afresh.
     */
    override fun onPause() {
        log.debug("onPause called")
        super.onPause()
        if (camera != null) {
            log.debug("camera release")
            camera!!.stopPreview()
            camera!!.release()
            camera = null
        }
    }

    /**
     * Picks the first back-facing camera. Failing that, it picks the last front-facing one,
     * because each front camera found overwrites cameraFront. Returns null when the device has
     * neither. cameraId is set as a side effect.
     */
    private fun openCamera(): Camera? {
        var camera: Camera? = null
        val number = Camera.getNumberOfCameras()
        val info = CameraInfo()
        var cameraFront = -1
        for (i in 0 until number) {
            Camera.getCameraInfo(i, info)
            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i
                camera = Camera.open(i)
                break
            } else if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
                cameraFront = i
        }
        if (camera == null && cameraFront != -1) {
            cameraId = cameraFront
            camera = Camera.open(cameraFront)
        }
        return camera
    }

    /**
     * The picture is taken whether or not focus succeeded. The mode guard makes a repeated
     * callback take only one picture per shot.
     */
    override fun onAutoFocus(success: Boolean, camera: Camera) {
        log.debug("onAutoFocus called")
        if (mode != MODE_FOCUSING) {
            mode = MODE_FOCUSING
            updateView()
            camera.takePicture(null, null, this)
        }
    }

    /**
     * Sets REVIEW before calling handleAction, so ACTION_PHOTO_READY is handled in the REVIEW
     * branch, which builds the full-screen snapshot.
     */
    override fun onPictureTaken(data: ByteArray?, camera: Camera) {
        log.debug("onPictureTaken called")
        photoBuffer = null
        if (data != null) {
            // The camera's array is cloned, so photoBuffer is owned by this activity.
            photoBuffer = data.clone()
        }
        mode = MODE_REVIEW
        handleAction(ACTION_PHOTO_READY)
        camera.cancelAutoFocus()
        TaxiApplication.instance.soundPlayer.playPhoto()
    }

    /**
     * Reopens the camera after onPause and attaches the surface, but does not start the preview.
     * The ACTION_RESET sent from surfaceCreated starts it in preview mode.
     */
    override fun onResume() {
        log.debug("onResume called")
        super.onResume()
        if (camera == null) {
            camera = openCamera()
            setupCamera()
            try {
                camera?.setPreviewDisplay(surfaceHolder)
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }
        }
    }

    override fun onStop() {
        log.debug("onStop called")
        // The dialog is dismissed through the handler, so the dismissal runs as a queued message.
        this.dismissHandler.sendEmptyMessage(0)
        super.onStop()
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {
        // not used
    }

    /**
     * Requests 640x480 JPEG at quality 70 on every surface creation. A size the camera rejects
     * makes setParameters throw, and that is swallowed. handleAction(ACTION_RESET) restarts
     * preview only when already in preview mode.
     */
    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        var camera: Camera
        log.debug("surfaceCreated")
        try {
            // Reuses a camera already opened by onResume.
            if (this.camera == null) {
                this.log.debug("camera=null")
                this.camera = openCamera()
                setupCamera()
            }
            this.camera!!.setPreviewDisplay(surfaceHolder)
        } catch (e: IOException) {
        }
        // A null camera here throws, since the !! has no fallback.
        camera = this.camera!!
        val pcParameters = camera.parameters
        pcParameters.setPictureSize(640, 480)
        pcParameters.setJpegQuality(70)
        pcParameters.setJpegThumbnailQuality(1)
        // Rotation 0 means JPEGs are stored as the sensor delivers them.
        pcParameters.setRotation(0)
        try {
            camera.setParameters(pcParameters)
        } catch (e: Exception) {
            // do nothing
        }
        this.handleAction(ACTION_RESET)
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        // not used
    }

    /**
     * The short and long screen sides, set in onCreate. They size grid cells and full-screen
     * snapshots.
     */
    private var previewHeight: Int = 0
    private var previewWidth: Int = 0

    /**
     * Main path: grid, then preview (empty slot), shooting, focusing, review, then grid again
     * after accept. Photo view leads to preview on retake. Shooting and focusing have no branch,
     * so actions in those modes only refresh the view. Every call ends by posting updateView,
     * including calls made from the upload thread.
     */
    private fun handleAction(requestedAction: Int) {
        var action = requestedAction
        log.debug("doAction action=$action, currentmode=$mode")
        // RESET outside preview always drops back to the grid. For example, a surface recreated
        // during review discards the review screen.
        if (action == ACTION_RESET && mode != MODE_PREVIEW) {
            mode = MODE_GRID
        } else {
            when (mode) {
                MODE_GRID, MODE_REVIEW -> {
                    // With a single slot, accepting turns the action into SEND. The same call then
                    // reaches the upload check below while mode stays REVIEW.
                    if (action == ACTION_ACCEPT && mode == MODE_REVIEW) {
                        // we came from camera, add bufPhoto to list
                        addPhotoToList()
                        if (photoDataList.size == 1) {
                            // single photo review
                            action = ACTION_SEND
                        } else {
                            mode = MODE_GRID;
                        }
                    }
                    // After an accept in a multi-slot inspection, mode is GRID but the action is
                    // still ACCEPT, so neither cancel branch runs.
                    if (action == ACTION_CANCEL && mode == MODE_REVIEW) {
                        // click on cancel btn in photo review
                        mode = MODE_GRID;
                    } else if (action == ACTION_CANCEL && mode == MODE_GRID) {
                        // click on cancel btn in photo grid view - confirm exit
                        val ad = AlertDialog.Builder(this)
                        ad.setTitle("Выйти?")
                            .setMessage("Завершить процесс прохождения фотоосмотра? Все накопленные данные будут утеряны.")
                            .setCancelable(true)
                            .setPositiveButton("Выход") { dialog, id ->
                                session.closeAllAndShowState(session.getSavedState().getState(), session.getSavedState().getSubState())
                            }
                            .setNegativeButton("Отмена", null)
                        ad.create().show()
                    }
                    if (action == ACTION_PHOTO_READY) {
                        // prepare preview of snapshot
                        val decodePh = BitmapFactory.decodeByteArray(photoBuffer, 0, photoBuffer!!.size)
                        findViewById<ImageView>(ViewIds.iv_snapshot).setImageBitmap(
                            Bitmap.createScaledBitmap(
                                decodePh,
                                previewWidth, previewHeight,
                                false
                            )
                        )
                    }
                    if (action == ACTION_SEND) {
                        startUpload()
                    }
                    if (action == ACTION_SEND_FAILED) {
                        Toast.makeText(this,
                            "Фотография не отправлена, попробуйте еще раз!", Toast.LENGTH_SHORT).show();
                    }
                    // The session's osmotr extras are replaced by the sent photos in grid order,
                    // then the activity finishes. Every slot must hold bytes here.
                    if (action == ACTION_FINISH) {
                        val toExtras = session.getOsmotrExtras().getPhotos()
                        toExtras.clear()
                        for (i in photoDataList) {
                            toExtras.add(i.photoBytes!!)
                        }
                        finish()
                    }
                }
                MODE_PREVIEW -> {
                    // Starts the camera preview. It also clears any leftover shot, so a later
                    // accept cannot store a stale one.
                    if (action == ACTION_RESET) {
                        camera?.startPreview()
                        photoBuffer = null
                    }
                    if (action == ACTION_CANCEL) {
                        // With a single slot there is no grid to return to, so cancel leaves the
                        // inspection through the session.
                        if (photoDataList.size == 1) {
                            log.debug(
                                "CatchError 23 "
                                        + "MODE_PREVIEW" + "  OldState = "
                                        + session.getSavedState().getState() + ","
                                        + "OldSubState = " + session.getSavedState().getSubState()
                            )
                            session.closeAllAndShowState(session.getSavedState().getState(), session.getSavedState().getSubState())
                        } else {
                            camera?.stopPreview()
                            mode = MODE_GRID
                        }
                    }
                    if (action == ACTION_SHOOT) {
                        photoBuffer = null
                        // SHOOT PHOTO
                        if (camera != null) {
                            log.debug("camera.focusmode=" + camera!!.parameters.focusMode)
                            mode = MODE_SHOOTING
                            // Only auto and macro focus modes take an autoFocus call. Other modes
                            // shoot at once, and onAutoFocus then takes the picture in the first
                            // case.
                            if (!(camera!!.parameters.focusMode == Camera.Parameters.FOCUS_MODE_AUTO ||
                                        camera!!.parameters.focusMode == Camera.Parameters.FOCUS_MODE_MACRO)) {
                                // no autofocus in this focus mode - shoot directly
                                camera!!.takePicture(null, null, this)
                            } else {
                                camera!!.autoFocus(this)
                            }
                        }
                    }
                    // onPictureTaken sets REVIEW first, so this line runs only when PHOTO_READY
                    // arrives while still in preview.
                    if (action == ACTION_PHOTO_READY) {
                        mode = MODE_REVIEW
                    }
                }
                MODE_PHOTO_VIEW -> {
                    if (action == ACTION_SHOW_PHOTO) {
                        val bufPhoto = photoDataList.get(selectedIndex).photoBytes
                        val decodePh = BitmapFactory.decodeByteArray(
                            bufPhoto, 0,
                            photoDataList.get(selectedIndex).photoBytes!!.size
                        )
                        findViewById<ImageView>(ViewIds.iv_snapshot).setImageBitmap(
                            Bitmap.createScaledBitmap(
                                decodePh,
                                previewWidth, previewHeight,
                                false
                            )
                        );
                    }
                    if (action == ACTION_CANCEL) {
                        mode = MODE_GRID
                    }
                    if (action == ACTION_RETAKE) {
                        // Btn repeat clicked
                        mode = MODE_PREVIEW;
                        // The old photo stays in its slot until a new shot is accepted.
                        camera?.startPreview();
                        photoBuffer = null;
                    }
                }
            }
        }
        log.debug("doAction finishmode=$mode")
        // Posting defers the UI update to the main thread. It also lets updateView call
        // handleAction again in the single-slot case without recursing directly.
        mainHandler.post { updateView() };
    }

    /**
     * Nothing happens when there is no shot. Otherwise the shot is scaled to 640x480 and stored in
     * the selected slot under a new record that keeps only the hint; the other two arguments are
     * null and an empty string. With isAccepted null, the grid shows no state icon for the slot.
     */
    private fun addPhotoToList() {
        log.debug("addPhotoToList called")
        if (photoBuffer == null) {
            log.info("addPhotoToList - bufPhoto == null ")
        }
        if (photoBuffer != null) {
            log.debug("addPhotoToList - bufPhoto =! null")
            var bitMap = resizeJpeg(photoBuffer!!, 480, 640)
            photoDataList[selectedIndex] =
                PhotoData(
                    PhotoRecord(
                        photoDataList[selectedIndex].record.hint,
                        null, ""
                    ), bitMap
                )
        }
    }

    /**
     * Runs on the main thread when the upload thread sends its first message. It creates a
     * non-cancelable bar whose maximum, arg1, is the total size in KB.
     */
    private var handler = object : Handler() {
        override fun handleMessage(message: Message) {
            progressDialog = ProgressDialog(this@frmPhotoOsmotr).apply {
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                setMessage("Отправка фотографии...")
                progress = 0
                max = message.arg1
                setCancelable(false)
                show()
            }
        }
    }

    /**
     * Does nothing if no dialog is showing, because of the null-safe call.
     */
    private var dismissHandler = object : Handler() {
        override fun handleMessage(message: Message) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    /**
     * Pairs hints with the photos last sent, by index. Only a hint the dispatcher has judged
     * (isAccepted not null) gets its photo back, so a new inspection starts with empty slots.
     * Null marks a photo still to take.
     */
    private fun buildPhotoList(photoHintList: List<PhotoRecord>): MutableList<PhotoData> {
        // Stored photos are matched by position. getOrNull leaves a slot empty when fewer photos
        // are stored than there are hints.
        val list = session.getOsmotrExtras().getPhotos()
        return photoHintList.mapIndexed { index, r -> PhotoData(r, if (r.isAccepted != null) list.getOrNull(index) else null) }
            .toMutableList()
    }

    /**
     * Sets labels, icons and visibility for the current mode. Modes without a branch, such as
     * focusing, leave the screen as it is.
     */
    private fun updateView() {
        // A single-slot inspection never shows the grid: it switches to preview and restarts the
        // camera through ACTION_RESET.
        if (mode == MODE_GRID && photoDataList.size == 1) {
            mode = MODE_PREVIEW
            handleAction(ACTION_RESET)
            return
        }
        if (mode == MODE_OVERVIEW || mode == MODE_GRID) {
            findViewById<Button>(ViewIds.btn_shot).text = "ОТПРАВИТЬ"
            findViewById<Button>(ViewIds.btn_shot).setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawable(DrawableRes.ic_accept),
                null,
                null
            )
            findViewById<Button>(ViewIds.btn_cancel).text = "ОТМЕНА"
            gridPreviewAdapter.notifyDataSetChanged()
            findViewById<GridView>(ViewIds.grid_photos).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.iv_snapshot).visibility = View.INVISIBLE

        } else if (mode == MODE_PREVIEW) {
            findViewById<GridView>(ViewIds.grid_photos).visibility = View.INVISIBLE
            findViewById<Button>(ViewIds.btn_shot).text = "СДЕЛАТЬ ФОТО"
            findViewById<Button>(ViewIds.btn_shot).setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawable(DrawableRes.ic_camera),
                null,
                null
            )
            findViewById<Button>(ViewIds.btn_cancel).text = "НАЗАД"

            (findViewById<TextView>(ViewIds.tv_hint)).text =
                photoDataList.get(selectedIndex).record.hint
            // The hint line is hidden when the slot's hint is empty.
            if (findViewById<TextView>(ViewIds.tv_hint).getText().toString().length == 0) {
                findViewById<TextView>(ViewIds.tv_hint).visibility = View.GONE
            } else {
                findViewById<TextView>(ViewIds.tv_hint).visibility = View.VISIBLE
            }
            findViewById<TextView>(ViewIds.tv_rejection).visibility = View.INVISIBLE
            findViewById<LinearLayout>(ViewIds.layout_camera).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.iv_snapshot).visibility = View.INVISIBLE
        } else if (mode == MODE_REVIEW) {
            findViewById<GridView>(ViewIds.grid_photos).visibility = View.INVISIBLE
            if (photoDataList.size == 1) {
                findViewById<Button>(ViewIds.btn_shot).text = "ОТПРАВИТЬ"
            } else {
                findViewById<Button>(ViewIds.btn_shot).text = "ОК"
            }
            findViewById<Button>(ViewIds.btn_shot).setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawable(DrawableRes.ic_accept),
                null,
                null
            )
            findViewById<Button>(ViewIds.btn_cancel).text = "НАЗАД"
            findViewById<TextView>(ViewIds.tv_rejection).visibility = View.INVISIBLE
            findViewById<LinearLayout>(ViewIds.layout_camera).visibility = View.INVISIBLE
            findViewById<ImageView>(ViewIds.iv_snapshot).visibility = View.VISIBLE
            // Re-enables the controls that the shooting branch below disabled.
            findViewById<Button>(ViewIds.btn_shot).isEnabled = true
            findViewById<Button>(ViewIds.btn_cancel).isEnabled = true
            findViewById<LinearLayout>(ViewIds.layout_camera).isEnabled = true
        } else if (mode == MODE_SHOOTING) {
            // после нажатия кнопки - блокируем доступ
            findViewById<Button>(ViewIds.btn_shot).isEnabled = false
            findViewById<Button>(ViewIds.btn_cancel).isEnabled = false
            findViewById<LinearLayout>(ViewIds.layout_camera).isEnabled = false
        } else if (mode == MODE_PHOTO_VIEW) {
            // показать фото
            findViewById<GridView>(ViewIds.grid_photos).visibility = View.INVISIBLE
            findViewById<Button>(ViewIds.btn_shot).setText("ПЕРЕСНЯТЬ")
            findViewById<Button>(ViewIds.btn_shot).setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawable(DrawableRes.ic_retake),
                null,
                null
            )
            findViewById<Button>(ViewIds.btn_cancel).setText("НАЗАД")
            findViewById<LinearLayout>(ViewIds.layout_camera).visibility = View.INVISIBLE
            findViewById<ImageView>(ViewIds.iv_snapshot).visibility = View.VISIBLE
            (findViewById<TextView>(ViewIds.tv_hint)).text =
                photoDataList.get(selectedIndex).record.hint
            (findViewById<TextView>(ViewIds.tv_rejection)).text =
                photoDataList.get(selectedIndex).record.rejectionReason
            // The rejection text is shown only when non-empty. Otherwise its earlier visibility is
            // kept.
            if (!TextUtils.isEmpty(findViewById<TextView>(ViewIds.tv_rejection).getText().toString())) {
                findViewById<TextView>(ViewIds.tv_rejection).visibility = View.VISIBLE
            }

        }
    }

    /**
     * Copies bytes one by one into chunks of at most 5120 and sends each when full, numbering
     * chunks from 1. A 12000-byte photo is sent as chunks 1, 2 and 3 of 5120, 5120 and 1760 bytes.
     * Each new buffer is sized to the bytes left, capped at 5120. An empty photo sends nothing.
     */
    private fun sendPhotoChunks(bufPhoto: ByteArray, numPhoto: Int) {
        val len = bufPhoto.size
        var data = ByteArray(0)
        var posInChunk = 0
        var chunkIndex = 0
        for (j in 0 until len) {
            writeOffset = j
            // At j = 0 the buffer is still empty, so nothing is sent yet; only the first buffer is
            // allocated.
            if (posInChunk == 0 || posInChunk == 5120) {
                if (data.isNotEmpty()) {
                    chunkIndex++
                    session.sendPhotoPart(data, chunkIndex, numPhoto)
                    mainHandler.post {
                        // Reads writeOffset when the post runs, which may be ahead of the value
                        // when the chunk was sent.
                        progressDialog?.progress = writeOffset / 1024
                    }
                }
                var left = len - j
                data = if (left <= 5120) {
                    ByteArray(left)
                } else ByteArray(5120)
                posInChunk = 0
            }
            data[posInChunk] = bufPhoto[j]
            posInChunk++
        }

        // последний неполный чанк
        if (data.isNotEmpty()) {
            chunkIndex++
            session.sendPhotoPart(data, chunkIndex, numPhoto)
            mainHandler.post {
                progressDialog?.progress = writeOffset / 1024
            }
        }
    }

    /**
     * Announces each photo's size, sends each photo with its position as its number, then reports
     * the byte total. The result of finishPhotoUpload alone is returned, and it is called even
     * when the start call returns false. indexOf matches by identity here, since PhotoData does
     * not override equals.
     */
    private fun sendPhotos(photoDataList: MutableList<PhotoData>): Boolean {
        val photoBytesSizeList = mutableListOf<Int>()
        var photoBytesSizeTotal = 0
        for (photo in photoDataList) {
            photoBytesSizeList.add(photo.photoBytes!!.size)
            photoBytesSizeTotal += photo.photoBytes.size
        }
        if (session.startPhotoUpload(photoBytesSizeList)) {
            for (data in photoDataList) {
                sendPhotoChunks(data.photoBytes!!, photoDataList.indexOf(data))
            }
        }
        return session.finishPhotoUpload(photoBytesSizeTotal)
    }

    /**
     * The upload runs on a new thread. The progress dialog is shown through handler and dismissed
     * through dismissHandler whatever the result. Success calls handleAction directly from this
     * thread; failure is posted to the main thread.
     */
    fun startUpload() {

        log.debug("onSendPhoto called")

        val th = Thread {
            val msg = mainHandler.obtainMessage()
            var photoBytesSizeTotal = 0
            // the progress maximum is the size of all photos in KB
            for (photo in photoDataList) {
                // Each photo is rounded down to whole KB before summing, so the maximum can be
                // below the exact total in KB.
                photoBytesSizeTotal += (photo.photoBytes!!.size / 1024)
            }
            msg.arg1 = photoBytesSizeTotal
            handler.sendMessage(msg)
            val result = sendPhotos(photoDataList)
            dismissHandler.sendEmptyMessage(0)
            if (result) {
                handleAction(ACTION_FINISH);
            } else {
                mainHandler.post {
                    handleAction(ACTION_SEND_FAILED);
                }
            }
        }
        th.start()
    }

    /**
     * Flash modes the current camera supports, always in the order off, on, auto. loadFlashModes
     * rebuilds the list.
     */
    private val flashModes = ArrayList<String>()

    /**
     * The list is cleared for each camera. If auto is not supported, flashMode is forced to off,
     * even when off is not in the list. If auto is supported, flashMode keeps its previous value.
     */
    private fun loadFlashModes() {
        if (camera == null)
            return
        flashModes.clear()
        // Returns early, without refreshing the icon, when the parameters or the supported list
        // are null.
        val params: Camera.Parameters? = camera?.parameters ?: return
        val supportedFlashModes = params?.supportedFlashModes ?: return
        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
        }
        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            flashModes.add(Camera.Parameters.FLASH_MODE_ON)
        }
        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            flashModes.add(Camera.Parameters.FLASH_MODE_AUTO)
        } else {
            flashMode = Camera.Parameters.FLASH_MODE_OFF
        }
        updateFlashIcon()
    }

    private fun updateFlashIcon() {
        // Only off, on and auto change the icon. Any other mode leaves it as it was.
        when (flashMode) {
            Camera.Parameters.FLASH_MODE_ON -> {
                findViewById<Button>(ViewIds.btn_flash)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(DrawableRes.flash_on),
                        null, null, null
                    )
            }
            Camera.Parameters.FLASH_MODE_OFF -> {
                findViewById<Button>(ViewIds.btn_flash)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(DrawableRes.flash_off),
                        null,
                        null, null
                    )
            }
            Camera.Parameters.FLASH_MODE_AUTO -> {
                findViewById<Button>(ViewIds.btn_flash)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        resources.getDrawable(DrawableRes.flash_auto),
                        null,
                        null, null
                    )
            }
        }
    }

    /**
     * Must run after camera is assigned. The flash button is hidden when hasFlash is false;
     * otherwise the current flashMode is pushed to the camera.
     */
    private fun setupCamera() {
        loadFlashModes()
        if (!hasFlash()) {
            findViewById<Button>(ViewIds.btn_flash).visibility = View.GONE;
        } else {
            findViewById<Button>(ViewIds.btn_flash).visibility = View.VISIBLE;
            applyFlashMode();
        }
    }

    /**
     * False when there is no camera, no current flash mode, no supported list, or only "off". For
     * example, [off] gives false and [off, torch] gives true.
     */
    private fun hasFlash(): Boolean {
        if (camera == null)
            return false
        val parameters = camera?.parameters
        if (parameters!!.getFlashMode() == null) {
            return false
        }
        val supportedFlashModes = parameters.getSupportedFlashModes()
        return if (supportedFlashModes == null || supportedFlashModes.isEmpty() || supportedFlashModes.size == 1 && supportedFlashModes.get(
                0
            ).equals(Camera.Parameters.FLASH_MODE_OFF)
        ) {
            false
        } else true
    }

    /**
     * Acts only in preview mode with more than one camera. The old camera is released before the
     * next is opened, and the preview restarts at once because the mode is already preview.
     */
    private fun switchCamera() {
        if (mode != MODE_PREVIEW)
            return
        if (Camera.getNumberOfCameras() > 1) {
            camera!!.stopPreview();
            camera!!.release();

            // The facing constants are used as the camera index here. Any id other than the back
            // constant's value switches to the back camera.
            cameraId = if (cameraId == CameraInfo.CAMERA_FACING_BACK) CameraInfo.CAMERA_FACING_FRONT else CameraInfo.CAMERA_FACING_BACK;
            camera = Camera.open(cameraId);
            setupCamera()
            try {
                camera!!.setPreviewDisplay(surfaceHolder);
                camera!!.startPreview();
            } catch (e: IOException) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Modes and actions are separate value spaces that only need distinct values.
     */
    companion object {

        private const val MODE_GRID = 0
        private const val MODE_PREVIEW = 1
        private const val MODE_FOCUSING = 2
        private const val MODE_SHOOTING = 6
        private const val MODE_REVIEW = 3
        private const val MODE_OVERVIEW = 4
        private const val MODE_PHOTO_VIEW = 5

        private const val ACTION_RESET = 1
        private const val ACTION_CANCEL = 2
        private const val ACTION_SHOOT = 3
        private const val ACTION_PHOTO_READY = 4
        private const val ACTION_SEND = 5
        private const val ACTION_FINISH = 6
        private const val ACTION_ACCEPT = 7
        private const val ACTION_SEND_FAILED = 8
        private const val ACTION_SHOW_PHOTO = 9
        private const val ACTION_RETAKE = 10
    }
}
