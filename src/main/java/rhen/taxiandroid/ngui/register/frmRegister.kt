/*
 * Drives one step of a multi-step registration form: each step is a separate instance of this
 * activity, built from the screen description held in RegisterDataHolder. All step instances share
 * that singleton's registerData, so values entered on earlier steps survive when a new step is
 * started. Pressing the submit button validates the widgets and, if they pass, merges their data
 * into registerData on a worker thread. Handlers on the activity's thread then open the next step
 * or close this one. On the last step the data is posted as JSON instead, and the reply decides
 * whether the info screen opens or an error is shown. Photo widgets get their images through
 * onActivityResult and are downscaled as JPEG before preview.
 */
package rhen.taxiandroid.ngui.register

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import java.io.ByteArrayOutputStream

import org.slf4j.LoggerFactory

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.result.RegisterInterfaceDescription
import rhen.taxiandroid.register.result.RegisterStatus
import rhen.taxiandroid.register.spec.Check
import rhen.taxiandroid.register.spec.CheckAgree
import rhen.taxiandroid.register.spec.Input
import rhen.taxiandroid.register.spec.InputEmail
import rhen.taxiandroid.register.spec.InputNumber
import rhen.taxiandroid.register.spec.InputPassport
import rhen.taxiandroid.register.spec.InputPhoneNumber
import rhen.taxiandroid.register.spec.InputVehicleNum
import rhen.taxiandroid.register.spec.InputVehicleVin
import rhen.taxiandroid.register.spec.Label
import rhen.taxiandroid.register.spec.LabelHtml
import rhen.taxiandroid.register.spec.LoadImage
import rhen.taxiandroid.register.spec.Select

import res.R

import app.label.FormElement
import app.label.TextInputView
import app.label.CheckField
import app.label.AgreeField
import app.label.EmailField
import app.label.NumberField
import app.label.PassportField
import app.label.PhoneNumberView
import app.label.VehicleNumberView
import app.label.VinField
import app.label.PhotoElementView
import app.label.SelectElementView
import app.label.HtmlLabelView
import app.label.TextLabelView

import app.settings.AppSettings

import app.util.metrics.DensityUtils

class frmRegister : Activity() {

    /**
     * Chooses what submitStep does after storing the data: NEXT opens the following step, BACK
     * finishes this one, and NONE uploads everything.
     */
    private enum class NavigationMode {
        NONE, NEXT, BACK
    }

    /**
     * Set in onCreate from RegisterDataHolder; its screens list holds one entry per step.
     */
    private lateinit var interfaceDescription: RegisterInterfaceDescription
    /**
     * Step numbers start at 1: buildForm reads screens[currentStep - 1], and the last step is the
     * one where currentStep equals screens.size.
     */
    private var currentStep: Int = 0
    /**
     * Must be set through setPhotoPath before a camera result arrives, or reading this lateinit
     * property in onActivityResult throws.
     */
    private lateinit var photoPath: String
    /**
     * Position in imageWidgets of the photo widget waiting for a camera, gallery or viewer result.
     */
    private var selectedPhotoIndex: Int = 0
    private var progressDialog: ProgressDialog? = null
    private var alertDialog: AlertDialog? = null
    /**
     * Caches only non-null lookups (see findCachedView), keyed by view id.
     */
    private val viewCache = mutableMapOf<Int, View?>()
    /**
     * Widgets in screen order; validation, focus and the data merge all follow this order.
     */
    private val views = ArrayList<View>()
    /**
     * Only the photo widgets, in the order built, so a widget's index matches its position here.
     */
    private val imageWidgets = ArrayList<PhotoElementView>()
    private val logger = LoggerFactory.getLogger(frmRegister::class.java)
    /**
     * Message 'what' codes for sendDataHandler: success and error of the upload.
     */
    private val sendSuccessWhat = 1
    private val sendErrorWhat = 2
    /**
     * Tracker from the application: it gets the current activity in onStart and the upload outcome
     * in sendRegisterData.
     */
    private val appService = TaxiApplication.instance.tracker

    private val sendDataPath: String = "/senddata"
    /**
     * Shared singleton, so every step instance reads and writes the same registerData.
     */
    val dataHolder = RegisterDataHolder

    /**
     * Shows the progress dialog, then copies each FormElement's data into registerData on a worker
     * thread. An element whose id is already stored has its data replaced; otherwise it is
     * appended, so one id never gets two entries. The next action is then handed to a handler or
     * to the UI thread.
     */
    private fun submitStep(mode: NavigationMode) {

        showProgressDialog()
        Thread {
            for (widget in views) {
                if (widget is FormElement) {
                    var isPresented = false
                    for (el in dataHolder.registerData.elements) {
                        if (el.id == widget.getData().id) { // найден существующий элемент
                            isPresented = true
                            el.data = widget.getData().data;
                            break;
                        }
                    } // for existing data
                    // First visit to this step: the widget's element is added to the end of the
                    // stored list.
                    if (!isPresented) {
                        dataHolder.registerData.elements.add(widget.getData())
                    }
                }
            } // for widgets
            // NONE is the final step: the upload starts once the data is stored.
            when (mode) {
                NavigationMode.NEXT -> {
                    nextHandler.sendMessage(Message())
                }
                NavigationMode.BACK -> {
                    closeHandler.sendMessage(Message())
                }
                else -> {
                    runOnUiThread { sendRegisterData() }
                }
            }

        }.start()

    }

    /**
     * Created when the activity is constructed, so handleMessage runs on that thread and may start
     * activities. It opens a fresh instance of this activity for step currentStep + 1, and this
     * instance stays below it.
     */
    private val nextHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            val bundle = Bundle()
            bundle.putInt("param_current_step", currentStep + 1)
            val intent = Intent(this@frmRegister, frmRegister::class.java)
                .putExtras(bundle)
            startActivity(intent)
            progressDialog?.dismiss()
        }
    }

    /**
     * Used for BACK: finishing this instance shows the previous step's instance, which is still in
     * the back stack.
     */
    private val closeHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            progressDialog?.dismiss()
            this@frmRegister.finish()
        }
    }

    /**
     * Handles the upload result on the activity's thread, and dismisses the progress dialog in
     * every case.
     */
    private val sendDataHandler = object : Handler() {
        override fun handleMessage(message: Message) {
            if (message.what == sendSuccessWhat) {
                openInfoScreen()
                // запоминаем данные
                val settings = AppSettings(this@frmRegister)
                // Saves the data only after a successful upload; it is saved after the info screen
                // has been started.
                settings.saveRegisterData(dataHolder.registerData)
            }

            // Error obj is either a text message shown as a toast or, from sendRegisterData, the
            // server's errors list. A non-String obj opens the info screen instead of a toast.
            if (message.what == sendErrorWhat) {
                val data: Any? = message.obj
                if (data is String) {
                    Toast.makeText(this@frmRegister, data.toString(), Toast.LENGTH_SHORT).show()
                } else {
                    openInfoScreen()
                }
            }
            progressDialog?.dismiss()
        }
    }

    /**
     * Posts an error result to sendDataHandler; errorData becomes message.obj.
     */
    private fun sendErrorMessage(errorData: Any) {
        val message = sendDataHandler.obtainMessage(sendErrorWhat, errorData)
        message.sendToTarget()
    } // sendErrorMessage

    /**
     * Serializes all of registerData to JSON and posts it on a worker thread, because postJson
     * blocks on the network. A reply counts as success only if it parses as RegisterStatus with
     * code 1. Every other outcome becomes an error message for sendDataHandler.
     */
    private fun sendRegisterData() {
        showProgressDialog()
        Thread {
            try {
                val objectMapper = ObjectMapper().registerKotlinModule()
                val jsonRequest = objectMapper.writeValueAsString(dataHolder.registerData)
                // The URL is the rest_service_path string resource followed by "/senddata".
                val jsonResponse = postJson(resources.getString(R.string.rest_service_path) + sendDataPath, jsonRequest)
                var data: RegisterStatus? = null
                try {
                    // An empty reply from a failed postJson fails to parse here, so data stays
                    // null and the generic error text is sent.
                    data = ObjectMapper().registerKotlinModule().readValue(jsonResponse, RegisterStatus::class.java)
                } catch (e: Exception) {
                    // ответ не разобран - data остаётся null
                }
                // Example: code 0 with two errors sends the errors list itself. Code 0 with an
                // empty list, or no parsed reply at all, sends the fixed text.
                if (data == null || data.code != 1) {
                    if (data == null || data.errors.size <= 0) {
                        sendErrorMessage("Ошибка отправки данных")
                        return@Thread
                    }
                    sendErrorMessage(data.errors)
                    return@Thread
                }
                val message: Message = sendDataHandler.obtainMessage(sendSuccessWhat, "")
                message.sendToTarget()
                // The tracker is notified only after the success message is queued.
                appService.sendTrackStatus()
            } catch (th: Exception) {
                th.printStackTrace()
                // Errors thrown by serialization or the tracker land here; postJson catches its
                // own network errors.
                val message: Message = sendDataHandler.obtainMessage(sendErrorWhat, "Ошибка отправки данных")
                message.sendToTarget()
                appService.sendTrackMessage(th.toString())
            }
        }.start()
    }

    /**
     * Clears the highlight on every form widget before a new validation pass.
     */
    private fun resetViews() {
        for (widget in views) {
            if (widget is FormElement) {
                widget.resetHighlight()
            }
        }
    }

    // устанавливаем фокус на поле
    private fun focusEditText(view: View) {
        // Each field type keeps its editable text under its own id, so each branch looks up a
        // different EditText. It gets focus, the cursor moves to the end of its text, and the
        // keyboard opens. Any other widget type hides the keyboard.
        if (view is TextInputView) {
            val widget = view.findViewById<EditText>(R.id.etText)
            widget.requestFocus()
            widget.setSelection(widget.getText().length)
            showKeyboard(widget)
        } else if (view is PhoneNumberView) {
            val widget = view.findViewById<EditText>(R.id.etText)
            widget.requestFocus()
            widget.setSelection(widget.getText().length)
            showKeyboard(widget)
        } else if (view is VehicleNumberView) {
            // For a vehicle number, focus goes to its number field.
            val widget = view.findViewById<EditText>(R.id.etVehicleNum)
            widget.requestFocus()
            widget.setSelection(widget.getText().length)
            showKeyboard(widget)
        } else if (view is VinField) {
            val widget = view.findViewById<EditText>(R.id.vin_edit)
            widget.requestFocus()
            widget.setSelection(widget.getText().length)
            showKeyboard(widget)
        } else if (view is EmailField) {
            val widget = view.findViewById<EditText>(R.id.email_edit)
            widget.requestFocus()
            widget.setSelection(widget.getText().length)
            showKeyboard(widget)
        } else if (view is NumberField) {
            val widget = view.findViewById<EditText>(R.id.number_edit)
            widget.requestFocus()
            widget.setSelection(widget.getText().length)
            showKeyboard(widget)
        } else {
            hideKeyboard()
        }

    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it, so the input method may decline.
     */
    private fun showKeyboard(editText: EditText) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Builds one non-cancelable indeterminate dialog on first use and reuses it. The final step
     * calls this twice, from submitStep and sendRegisterData, on the same instance.
     */
    private fun showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this,
                    AlertDialog.THEME_HOLO_LIGHT)
            progressDialog!!.setMessage("Пожалуйста подождите...")
            progressDialog!!.isIndeterminate = true
            progressDialog!!.setCancelable(false)
        }
        progressDialog!!.show()
    } // showProgressDialog

    // информационный экран
    private fun openInfoScreen() {
        // With CLEAR_TOP, if the info screen is already in the task, the activities above it,
        // including these steps, are finished. Otherwise it is simply started on top.
        val intent = Intent(this, frmRegisterInfo::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    } // openInfoScreen()

    /**
     * Reads the image shown in the widget back as JPEG, passes it through resizeJpeg twice and
     * shows the result as the preview. Two passes are needed because each pass scales only one
     * side. Example: 2100x2050 becomes 2048x1999 after the first pass, then 1573x1536 after the
     * second.
     */
    private fun resizeImageWidget(imageWidget: PhotoElementView) {
        val imageView = imageWidget.findViewById<ImageView>(R.id.photoImage)
        val originalJpeg = toJpegBytes(imageView)
        // масштабируем до нужного размера
        val resizedJpeg = resizeJpeg(resizeJpeg(originalJpeg))
        val bitmap = BitmapFactory.decodeByteArray(resizedJpeg, 0, resizedJpeg.size)
        // устанавливаем в качестве bitmap для показа в форме
        val previewBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, false)
        // createScaledBitmap gets the bitmap's own width and height, so the preview has the
        // decoded size.
        imageWidget.setPreviewBitmap(previewBitmap)
    } // resizeImageWidget

    // создание элементов формы на основании полученного JSON
    private fun buildForm() {
        // объединяем сохранённые данные с тем,
        // что соответствует текущей странице
        val existingData = ArrayList<ElementData>()
        // Builds the widgets for screen currentStep - 1 and fills in stored values and error
        // remarks by element id. Stored values are copied only when at least currentStep elements
        // exist. On step 3 with two stored elements the list stays empty, and no widget is
        // prefilled.
        if (dataHolder.registerData.elements.size >= currentStep)
            existingData.addAll(dataHolder.registerData.elements)
        // Widget types not matched below are skipped and never shown.
        for (widget in interfaceDescription.screens[currentStep - 1].views) {
            val currentData = findElementData(existingData, widget.id)
            // Remarks come from dataHolder.errors; a widget with no matching id gets none.
            val remark = findErrorMessage(widget.id)
            // Labels get neither remark nor data, and they are not FormElements, so validation and
            // the data merge skip them.
            if (widget is Label) { // Label
                views.add(TextLabelView(this, widget))
            } else if (widget is LabelHtml) { // LabelHtml
                views.add(HtmlLabelView(this, widget))
            } else if (widget is Input) { // Input
                val view = TextInputView(this, widget)
                if (remark != null) view.setRemark(remark)
                if (currentData != null) view.setData(currentData)
                views.add(view)
            } else if (widget is InputEmail) { // InputEmail
                val view = EmailField(this, widget)
                if (remark != null) view.setRemark(remark)
                if (currentData != null) view.setData(currentData)
                views.add(view)
            } else if (widget is InputNumber) { // InputNumber (int, long...)
                val view = NumberField(this, widget)
                if (remark != null) view.setRemark(remark)
                if (currentData != null) view.setData(currentData)
                views.add(view)
            } else if (widget is InputPhoneNumber) { // InputPhoneNumber
                val view = PhoneNumberView(this, widget)
                if (remark != null) view.setRemark(remark)
                if (currentData != null) view.setData(currentData)
                views.add(view)
            } else if (widget is InputVehicleNum) { // InputVehicleNum
                val view = VehicleNumberView(this, widget)
                if (remark != null) view.setRemark(remark)
                if (currentData != null) view.setData(currentData)
                views.add(view)
            } else if (widget is InputVehicleVin) { // InputVehicleVin
                val view = VinField(this, widget)
                if (remark != null) view.setRemark(remark)
                if (currentData != null) view.setData(currentData)
                views.add(view)
            } else if (widget is InputPassport) { // InputPassport
                val view = PassportField(this, widget)
                if (remark != null) view.setRemark(remark)
                if (currentData != null) view.setData(currentData)
                views.add(view)
            } else if (widget is Select) { // Select
                val view = SelectElementView(this, widget)
                if (remark != null) view.setRemark(remark)
                if (currentData != null) view.setData(currentData)
                views.add(view)
            } else if (widget is LoadImage) { // LoadImage
                // Passing imageWidgets.size before the add gives the widget its own index in
                // imageWidgets.
                val view = PhotoElementView(this, widget, imageWidgets.size)
                if (remark != null) view.setRemark(remark)
                if (currentData != null) view.setData(currentData)
                views.add(view)
                imageWidgets.add(view)
            } else if (widget is Check) { // Check
                val view = CheckField(this, widget)
                if (remark != null) view.setRemark(remark)
                if (currentData != null) view.setData(currentData)
                views.add(view)
            } else if (widget is CheckAgree) { // CheckAgree
                val view = AgreeField(this, widget)
                if (remark != null) view.setRemark(remark)
                if (currentData != null) view.setData(currentData)
                views.add(view)
            }
        }
        // добавляем все виджеты в general linear
        for (view in views) {
            (findCachedView(R.id.elements_general_linear) as LinearLayout).addView(view)
        }
        // в общей линейке добавляем пустой View с нижним отступом
        val bottomOffsetEmptyView = LinearLayout(this)
        // The spacer reuses the button row's layoutParams object and adds 10 dp of bottom padding
        // below the last widget.
        bottomOffsetEmptyView.layoutParams =
            (findCachedView(R.id.next_btn_linear) as LinearLayout).layoutParams
        val displayMetrics = this.resources.displayMetrics
        bottomOffsetEmptyView.setPadding(0, 0, 0, DensityUtils.dpToPx(10, displayMetrics))
        (findCachedView(R.id.elements_general_linear) as LinearLayout)
            .addView(bottomOffsetEmptyView)
    } // buildForm

    /**
     * Validates every form widget and joins their error texts. Only the first failing widget gets
     * focus and is scrolled into view. An empty result means every widget passed.
     */
    private fun collectMessage(): String {
        var setFocus = false // true после установки фокуса на первый незаполненный
        // сбрасываем замечания
        resetViews()
        // проверка всех виджетов
        val message = StringBuilder()
        for (widget in views) {
            if (widget is FormElement) {
                val error = widget.validate()
                // validate() returns an empty string for a valid widget; any other value is
                // treated as an error.
                if (!setFocus && error != "") {
                    setFocus = true
                    focusEditText(widget)
                    // прокручиваем ScrollView
                    (findCachedView(R.id.elements_scroll) as ScrollView)
                        .smoothScrollTo(0, widget.top)
                }
                message.append(error)
            }
        }
        // убираем запятую на конце
        if (message.length > 2) message.delete(message.length - 2, message.length)
        return message.toString()
    } // collectMessage -----------------------------------------------------------------------

    /**
     * Only closes the alert, which keeps the user on the same step.
     */
    private fun onDialogOkClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    } // onDialogOkClick -----------------------------------------------------------------------

    // при показе Alert
    private fun onAlertShown(dialog: DialogInterface) {
        // Stretches the OK button to the dialog's full width. It runs on each show, after the
        // button exists.
        val positiveBtn = alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
        val params = positiveBtn?.layoutParams
        if (params != null) {
            params.width = LinearLayout.LayoutParams.MATCH_PARENT
        }
    } // onAlertShown

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window's decor view token, so no particular field needs focus.
        imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    } // hideKeyboard

    private fun toJpegBytes(imageView: ImageView): ByteArray {
        val drawable = imageView.drawable
        // Assumes the ImageView holds a BitmapDrawable; the cast throws for any other drawable.
        val bitmap = (drawable as BitmapDrawable).bitmap
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Quality 100 keeps the first encode near lossless; resizeJpeg re-encodes at 70.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        return byteArrayOutputStream.toByteArray()
    } // toJpegBytes

    /**
     * Returns the first error text for the id, or null if there is none.
     */
    private fun findErrorMessage(id: String): String? {
        for (error in dataHolder.errors) {
            if (error.id == id) return error.msg
        }
        return null
    } // findErrorMessage

    // преобразуем jpeg в нужный размер (если увеличивается размер,
    // то используем замещение пикселов)
    private fun resizeJpeg(originalJpegBytes: ByteArray): ByteArray {
        // получаем Bitmap
        val sourceBitmap = BitmapFactory
            .decodeByteArray(originalJpegBytes, 0, originalJpegBytes.size)
        // Undecodable bytes are returned unchanged, so the caller still gets the original image.
        if (sourceBitmap == null) {
            logger.error("BitmapFactory.decodeByteArray failed !")
            return originalJpegBytes
        }
        // Landscape (width > height) is bounded to 2048x1536, and portrait or square to 1536x2048.
        // Only the first side over its limit is scaled, keeping the aspect ratio. Example:
        // portrait 1000x3000 has height 3000 > 2048, so it becomes 682x2048 (1000 * 2048 / 3000 =
        // 682.67, truncated).
        val sourceWidth = sourceBitmap.width
        val sourceHeight = sourceBitmap.height
        // конечный размер Bitmap
        val resultWidth: Int
        val resultHeight: Int
        if (sourceWidth > sourceHeight) { // ориентация "альбом"
            if (sourceWidth > MAX_WIDTH) { // масштабируем по ширине
                resultWidth = MAX_WIDTH
                resultHeight = (sourceHeight * (resultWidth / sourceWidth
                    .toFloat())).toInt()
            } else if (sourceHeight > MAX_HEIGHT) { // масштабируем по высоте
                resultHeight = MAX_HEIGHT
                resultWidth = (sourceWidth * (resultHeight / sourceHeight
                    .toFloat())).toInt()
            } else { // оба размера меньше максимальных
                resultWidth = sourceWidth
                resultHeight = sourceHeight
            }
        } else { // ориентация "портрет"
            if (sourceWidth > MAX_HEIGHT) { // масштабируем по ширине
                resultWidth = MAX_HEIGHT
                resultHeight = (sourceHeight * (resultWidth / sourceWidth
                    .toFloat())).toInt()
            } else if (sourceHeight > MAX_WIDTH) { // масштабируем по высоте
                resultHeight = MAX_WIDTH
                resultWidth = (sourceWidth * (resultHeight / sourceHeight
                    .toFloat())).toInt()
            } else { // оба размера меньше максимальных
                resultWidth = sourceWidth
                resultHeight = sourceHeight
            }
        }
        // определяем коэффициенты
        val scaleX = resultWidth / sourceWidth.toFloat()
        val scaleY = resultHeight / sourceHeight.toFloat()
        val matrix = Matrix()
        matrix.postScale(scaleX, scaleY)
        // конечный результат
        val resultBitmap: Bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
            sourceBitmap.width, sourceBitmap.height, matrix, false)
        // преобразуем в jpeg-байты
        val resultOutputStream = ByteArrayOutputStream()
        // Re-encodes at quality 70, so even an unscaled image comes back recompressed.
        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 70, resultOutputStream)
        return resultOutputStream.toByteArray()
    } // resizeJpeg

    /**
     * Linear search; with duplicate ids the first match wins.
     */
    private fun findElementData(listData: List<ElementData>, id: String): ElementData? {
        for (elementData in listData) {
            if (elementData.id == id) return elementData
        }
        return null
    } // findElementData

    // отсылка JSON по HHTP
    private fun postJson(url: String, postData: String): String {
        // Blocks until the reply arrives, so it must only run off the UI thread. It returns the
        // body text, or an empty string on any exception or missing body.
        var result = ""
        try {
            val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
            val body: RequestBody = RequestBody.create(JSON, postData)
            val request: Request = Request.Builder()
                .url(url)
                .post(body)
                .build()
            // Uses the OkHttp client shared through frmRegisterInfo; use{} closes the response.
            val response: Response = frmRegisterInfo.client.newCall(request).execute()
            response.use {
                result = it.body?.string() ?: ""
            }
        } catch (th: Exception) {
            // при ошибке возвращаем пустую строку
        }
        return result
    } // postJson

    /**
     * Expects extras carrying param_current_step between 1 and screens.size. Missing extras throw
     * at the !!, and step 0 makes buildForm index screen -1. setContentView must come before any
     * findCachedView, or the lookups return null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_register)
        // получение номера шага
        val bundle = intent.extras
        currentStep = bundle!!.getInt("param_current_step")
        interfaceDescription = RegisterDataHolder.registerInterfaceDescription
        // заголовок
        (findCachedView(R.id.step_indicator) as TextView)
            .setText("Шаг " + currentStep + " из " + interfaceDescription.screens.size)
        // текст надписи кнопки
        if (currentStep == interfaceDescription.screens.size) {
            (findCachedView(R.id.next_btn) as Button).setText("Отправить")
        } else {
            (findCachedView(R.id.next_btn) as Button).setText("Далее")
        }
        // обьявления обработчиков для кнопок
        (findCachedView(R.id.next_btn) as Button)
            .setOnClickListener { view -> onSubmitClick(view) }
        (findCachedView(R.id.close_btn) as Button)
            .setOnClickListener { view -> onBackClick(view) }
        // Builds the widgets only after the button texts and listeners are set.
        buildForm()
    } // onCreate -----------------------------------------------------------------------------


    /**
     * Validates first; on errors it shows the reused alert with the joined list. Only a clean pass
     * moves on, sending on the last step or going forward otherwise.
     */
    private fun onSubmitClick(view: View) {
        var errorMessage: String
        // проверяем данные
        errorMessage = collectMessage()
        if (errorMessage != "") {
            // показываем сообщение об ошибке
            if (alertDialog == null) {
                // The alert is built once and kept; later presses only replace its message.
                alertDialog = AlertDialog.Builder(this@frmRegister)
                    .setTitle("Внимание!")
                    .setPositiveButton("Ок") {
                            dialog, id -> onDialogOkClick(dialog, id)
                    }
                    .create()
                alertDialog?.setOnShowListener { dialog -> onAlertShown(dialog) }
            }
            alertDialog?.setMessage("Необходимо указать: $errorMessage")
            alertDialog?.show()
        } else {
            if (currentStep == interfaceDescription.screens.size) {
                // последняя страница - отправка данных
                submitStep(NavigationMode.NONE)
            } else {
                // переход на следующую страницу
                submitStep(NavigationMode.NEXT)
            }
        }
    } // onSubmitClick -------------------------------------------------------------------------

    /**
     * Stores the current entries before finishing, so going back keeps them in registerData.
     */
    private fun onBackClick(view: View) {
        submitStep(NavigationMode.BACK)
    }

    // установка счетчика выбранной фотографии
    fun setSelectedPhotoIndex(index: Int) {
        // Must point at the photo widget before it starts the camera, gallery or viewer.
        selectedPhotoIndex = index
    }

    // установка пути к временному файлу
    fun setPhotoPath(path: String) {
        // Expected to be a URI string, since onActivityResult passes it to Uri.parse.
        photoPath = path
    }

    // путь к файлу фотографии
    fun getPhotoPath() = photoPath

    // "кэшированное" получение view по id
    fun findCachedView(id: Int): View? {
        // A hit returns the cached view. On a miss the view is looked up, and only a non-null
        // result is cached, so a missing id is retried on every call.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    // после получения изображения камеры или галереи
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        // Looks up the target widget from selectedPhotoIndex before checking the request code.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        // обьект, для которого получено изображение
        val imageWidget = imageWidgets[selectedPhotoIndex]
        // все запросы camera, gallery и viewer имеют собственный
        // check, поскольку хандлер общий для всех
        when (requestCode) {
            // Camera and gallery results are used only for RESULT_OK. The image is shown,
            // downscaled and the widget marked as changed.
            PhotoElementView.getRequestCodeCamera() -> { // обрабатываем только RESULT_OK
                if (resultCode == Activity.RESULT_OK) {
                    // показываем фотографию
                    imageWidget.findViewById<ImageView>(R.id.photoImage)
                        .setImageURI(Uri.parse(photoPath))
                    // масштабируем Bitmap и переносим
                    // результат на обьект imageWidget
                    resizeImageWidget(imageWidget)
                    // форма считается измененной после
                    // получения фотографии
                    imageWidget.updateViewState(true)
                }
            }
            PhotoElementView.getRequestCodeGallery() -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The gallery result's data URI is required here; a null intent throws at the
                    // !!.
                    val selectedImage = imageReturnedIntent!!.data
                    val imageView = imageWidget
                        .findViewById<ImageView>(R.id.photoImage)
                    imageView.setImageURI(selectedImage)
                    // масштабируем Bitmap и переносим
                    // результат в imageWidget
                    resizeImageWidget(imageWidget)
                    // форма считается измененной после
                    // получения фотографии
                    imageWidget.updateViewState(true)
                }
            }
            PhotoElementView.getRequestCodeViewer() -> { // просмотрщик фотографии
                // Viewer results delete the saved image whatever the resultCode is.
                PhotoElementView.deleteSavedImage(this)
            }
        }
    } // onActivityResult -----------------------------------------------------------------------

    /**
     * A dialog still showing when the activity is destroyed would leak its window, so both are
     * dismissed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // закрываем ProgressDialog
        if (progressDialog != null) progressDialog!!.dismiss()
        // закрываем AlertDialog
        if (alertDialog != null) alertDialog!!.dismiss()
    } // onDestroy -----------------------------------------------------------------------------

    /**
     * The back key does not reach super.onKeyDown, so the base key-down back handling is skipped.
     * The close button, which stores the data first, finishes a step instead.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false // перехватываем событие, не останавливая его диспатчинг
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The tracker is given this activity before super.onStart runs.
     */
    override fun onStart() {
        // устанавливаем текущую activity
        appService.setActivity(this);
        super.onStart()
    }

    companion object {
        // максимальные размеры фотографии
        private const val MAX_WIDTH = 2048
        /**
         * Limits for the longer and shorter side. resizeJpeg swaps them for portrait images.
         */
        private const val MAX_HEIGHT = 1536
    }

}
