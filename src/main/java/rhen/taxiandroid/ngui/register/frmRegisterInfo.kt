/*
 * Shows the state of a registration request and sends the user to the registration form. On every
 * resume the activity starts two worker threads. One fetches the interface description JSON into
 * RegisterDataHolder. The other runs only when AppSettings holds saved register data, and fetches
 * that request's status. The threads never touch views: they post Messages to two main-thread
 * Handlers, which toast errors, map a status code onto updateViewState and dismiss the shared
 * progress dialog. Opening the form sets statusShown, which makes the next onStart close this
 * screen.
 */
package rhen.taxiandroid.ngui.register

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.RegisterData
import rhen.taxiandroid.register.result.RegisterError
import rhen.taxiandroid.register.result.RegisterInterfaceDescription
import rhen.taxiandroid.register.result.RegisterStatus

import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds

import app.settings.AppSettings

class frmRegisterInfo : Activity() {
    private val viewCache = mutableMapOf<Int, View>()
    private val interfaceDescriptionPath = "/getinterfacedescr"
    private val statusPath = "/getstatus"
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")
    /**
     * Both handlers are built during activity construction on the main thread, so they bind to the
     * main Looper and their handleMessage runs there.
     */
    private val handlerGetStatus = StatusHandler(this)
    private val handlerGetInterfaceDescr = InterfaceDescriptionHandler(this)
    private lateinit var prefs: AppSettings
    private var progressDialog: ProgressDialog? = null
    /**
     * Set once the registration form has been opened; onStart then finishes this activity, and
     * onNewIntent clears it again.
     */
    private var statusShown = false

    /**
     * Returns the view for id and caches it after the first hit. When findViewById yields null,
     * the non-local return leaves getOrPut before anything is stored, so a missing view is looked
     * up again next time. The cast to T is unchecked: asking for the wrong type fails only where
     * the result is used.
     */
    private fun <T : View> findCachedView(id: Int): T? {
        return viewCache.getOrPut(id) { findViewById(id) ?: return null } as T?
    }

    companion object {
        /**
         * Message.what values shared by both handlers; MESSAGE_CODE_ERROR messages carry a String
         * in obj, MESSAGE_CODE_OK messages carry a RegisterStatus.
         */
        private const val MESSAGE_CODE_ERROR = 201
        private const val MESSAGE_CODE_OK = 200

        /**
         * Holds the activity only weakly, so a message still queued after the activity is gone is
         * simply dropped.
         */
        private class InterfaceDescriptionHandler(frmRegisterInfo: frmRegisterInfo) : Handler() {
            private val infoRef = WeakReference(frmRegisterInfo)

            override fun handleMessage(message: Message) {
                val context = infoRef.get()
                if (context != null) {
                    if (message.what == MESSAGE_CODE_ERROR) {
                        Toast.makeText(context, message.obj.toString(), Toast.LENGTH_SHORT).show()
                    }
                    // Dismissed for every message that reaches a live activity, whatever its code.
                    context.progressDialog?.dismiss()
                }
            }
        }

        private class StatusHandler(frmRegisterInfo: frmRegisterInfo) : Handler() {
            private val infoRef = WeakReference(frmRegisterInfo)

            override fun handleMessage(message: Message) {
                val context = infoRef.get()
                if (context != null) {
                    if (message.what == MESSAGE_CODE_ERROR) {
                        Toast.makeText(context, message.obj.toString(), Toast.LENGTH_SHORT).show()
                    }
                    if (message.what == MESSAGE_CODE_OK) {
                        val registerStatus = message.obj as RegisterStatus
                        // Status codes map to view states as 1→2, 2→3 (also storing the errors in
                        // RegisterDataHolder), 3→5 and 4→4; any other code leaves the views
                        // unchanged but still dismisses the dialog.
                        when (registerStatus.code) {
                            1 -> context.updateViewState(2, registerStatus)
                            2 -> {
                                RegisterDataHolder.errors = registerStatus.errors
                                context.updateViewState(3, registerStatus)
                            }
                            3 -> context.updateViewState(5, registerStatus)
                            4 -> context.updateViewState(4, registerStatus)
                        }
                    }
                    context.progressDialog?.dismiss()
                }
            }
        }

        // Builds a new client on each access
        val client: OkHttpClient
            get() = OkHttpClient
                    .Builder()
                    .connectTimeout(180, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()

        /**
         * Runs on a worker thread because download blocks. Failures are split by where they occur:
         * an exception from the request itself lands in the outer catch and posts the connection
         * message. A null body or JSON that does not map to RegisterInterfaceDescription posts the
         * data message.
         */
        private fun loadInterfaceDescription(info: frmRegisterInfo) {
            try {
                val body = info.download(info.resources.getString(StringRes.register_url) + info.interfaceDescriptionPath)
                if (body == null) {
                    val err = "Ошибка получения данных"
                    info.handlerGetInterfaceDescr.obtainMessage(MESSAGE_CODE_ERROR, err).sendToTarget()
                    return
                }
                try {
                    val registerInfo: RegisterInterfaceDescription =
                            ObjectMapper().registerKotlinModule().readValue(body, RegisterInterfaceDescription::class.java)
                    RegisterDataHolder.registerInterfaceDescription = registerInfo
                    // With no saved register data there is no status to show, so the form opens
                    // straight away.
                    if (info.prefs.getRegisterData() == null) info.openRegisterStep()
                } catch (e: Exception) {
                    val err = "Ошибка получения данных"
                    info.handlerGetInterfaceDescr.obtainMessage(MESSAGE_CODE_ERROR, err).sendToTarget()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                val err = "Ошибка подключения!"
                info.handlerGetInterfaceDescr.obtainMessage(MESSAGE_CODE_ERROR, err).sendToTarget()
            }
        }

        /**
         * Same error split as loadInterfaceDescription; a parsed status is posted with
         * MESSAGE_CODE_OK and applied by StatusHandler on the main thread.
         */
        private fun loadRegisterStatus(info: frmRegisterInfo, registerData: RegisterData) {
            try {
                val body = info.downloadStatus(registerData.requestId)
                if (body == null) {
                    val err = "Ошибка получения данных"
                    info.handlerGetStatus.obtainMessage(MESSAGE_CODE_ERROR, err).sendToTarget()
                    return
                }
                try {
                    val registerStatus: RegisterStatus =
                            ObjectMapper().registerKotlinModule().readValue(body, RegisterStatus::class.java)
                    info.handlerGetStatus.obtainMessage(MESSAGE_CODE_OK, registerStatus).sendToTarget()
                } catch (e: Exception) {
                    val err = "Ошибка получения данных"
                    info.handlerGetStatus.obtainMessage(MESSAGE_CODE_ERROR, err).sendToTarget()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                val err = "Ошибка подключения!"
                info.handlerGetStatus.obtainMessage(MESSAGE_CODE_ERROR, err).sendToTarget()
            }
        }

        /**
         * Joins the msg fields with ", ": messages A and B give "A, B", and an empty list gives an
         * empty string.
         */
        private fun joinErrorMessages(errors: List<RegisterError>): String {
            val msg = StringBuffer()
            for (error in errors) {
                if (msg.isNotEmpty()) msg.append(", ")
                msg.append(error.msg)
            }
            return msg.toString()
        }

        /**
         * Acts only when saved data exists. If checkValid finds no problems in the saved data,
         * that data becomes the current one; otherwise the holder's current data is written over
         * it in settings. Either way the form opens.
         */
        private fun onSubmitClick(info: frmRegisterInfo, view: View) {
            val lastData = info.prefs.getRegisterData()

            if (lastData != null) {
                if (RegisterDataHolder.registerInterfaceDescription.checkValid(lastData).isEmpty()) {
                    RegisterDataHolder.registerData = lastData
                } else {
                    info.prefs.saveRegisterData(RegisterDataHolder.registerData)
                }
                info.openRegisterStep()
            }
        }

        private fun onCancelClick(info: frmRegisterInfo, view: View) {
            info.finish()
        }
    }

    /**
     * Synchronous OkHttp call, so it must run off the main thread, and a network failure throws to
     * the caller. use closes the response once the body has been read into a string.
     */
    fun download(url: String): String? {
        val request = Request.Builder().url(url).build()
        return client.newCall(request).execute().use { response ->
            if (response.body != null) (response.body as ResponseBody).string() else null
        }
    }

    /**
     * Builds <register_url>/getstatus?requestid=<id>, with the id query-encoded by the builder. If
     * the base does not parse as an HTTP URL, the result is null, and the caller reports that as a
     * data error.
     */
    fun downloadStatus(requestId: String): String? {
        val url = (resources.getString(StringRes.register_url) + statusPath).toHttpUrlOrNull()
                ?.newBuilder()
                ?.addQueryParameter("requestid", requestId)
                ?.build()
        if (url != null) {
            val request = Request.Builder().url(url).build()
            return client.newCall(request).execute().use { response ->
                if (response.body != null) (response.body as ResponseBody).string() else null
            }
        }
        return null
    }

    /**
     * The dialog is shown on the calling main thread before the worker starts, so it is up before
     * any handler can dismiss it.
     */
    private fun loadInterfaceDescription() {
        showProgress()
        Thread {
            loadInterfaceDescription(this)
        }.start()
    }

    private fun loadRegisterStatus(registerData: RegisterData) {
        showProgress()
        Thread {
            loadRegisterStatus(this, registerData)
        }.start()
    }

    /**
     * Opens frmRegister at step 1 and sets statusShown, so coming back to this activity finishes
     * it in onStart.
     */
    private fun openRegisterStep() {
        startActivity(
            Intent(
                this,
                frmRegister::class.java
            ).putExtras(
                Bundle().let {
                    it.putInt("param_current_step", 1)
                    it
                }
            )
        )
        statusShown = true
    }

    /**
     * Keeps one dialog: progressDialog?.show() yields null only while no dialog exists, and the
     * elvis then runs the lambda that creates, configures and shows it. The two loads started by
     * onResume therefore share the same dialog.
     */
    private fun showProgress() {
        progressDialog?.show() ?: {
            progressDialog = ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT).apply {
                setMessage("Пожалуйста подождите...")
                isIndeterminate = true
                setCancelable(false)
                show()
            }
        }.invoke()
    }

    /**
     * State 1 hides the info panel and submit button before any status is known. States 2 and 5
     * show the info without the error block. States 3 and 4 show the joined error messages, and
     * only state 3 shows the submit button. The date line appears only when a status is given.
     */
    private fun updateViewState(state: Int, registerStatus: RegisterStatus?) {
        when (state) {
            1 -> {
                findCachedView<ScrollView>(ViewIds.svMainInfo)!!.visibility = View.INVISIBLE
                findCachedView<Button>(ViewIds.btnSubmit)!!.visibility = View.GONE
            }
            2 -> {
                findCachedView<ScrollView>(ViewIds.svMainInfo)!!.visibility = View.VISIBLE
                findCachedView<TextView>(ViewIds.tvInfoStatusName)!!.text = "Статус: на рассмотрении"
                findCachedView<LinearLayout>(ViewIds.llError)!!.visibility = View.GONE
                findCachedView<Button>(ViewIds.btnSubmit)!!.visibility = View.GONE
            }
            3 -> {
                findCachedView<ScrollView>(ViewIds.svMainInfo)!!.visibility = View.VISIBLE
                findCachedView<TextView>(ViewIds.tvInfoStatusName)!!.text = "Статус: частично отклонена"
                findCachedView<LinearLayout>(ViewIds.llError)!!.visibility = View.VISIBLE
                if (registerStatus != null) findCachedView<TextView>(ViewIds.tvError)!!.text = joinErrorMessages(registerStatus.errors)
                findCachedView<Button>(ViewIds.btnSubmit)!!.visibility = View.VISIBLE
            }
            4 -> {
                findCachedView<ScrollView>(ViewIds.svMainInfo)!!.visibility = View.VISIBLE
                findCachedView<TextView>(ViewIds.tvInfoStatusName)!!.text = "Статус: отклонена полностью"
                findCachedView<LinearLayout>(ViewIds.llError)!!.visibility = View.VISIBLE
                if (registerStatus != null) findCachedView<TextView>(ViewIds.tvError)!!.text = joinErrorMessages(registerStatus.errors)
                findCachedView<Button>(ViewIds.btnSubmit)!!.visibility = View.GONE
            }
            5 -> {
                findCachedView<ScrollView>(ViewIds.svMainInfo)!!.visibility = View.VISIBLE
                findCachedView<TextView>(ViewIds.tvInfoStatusName)!!.text = "Статус: успешно"
                findCachedView<LinearLayout>(ViewIds.llError)!!.visibility = View.GONE
                findCachedView<Button>(ViewIds.btnSubmit)!!.visibility = View.GONE
            }
        }

        if (registerStatus != null) {
            findCachedView<TextView>(ViewIds.tvRegisterDate)!!.visibility = View.VISIBLE
            findCachedView<TextView>(ViewIds.tvRegisterDate)!!.text =
                "Зарегистрирована:${dateFormat.format(registerStatus.date)}"
        } else {
            findCachedView<TextView>(ViewIds.tvRegisterDate)!!.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.form_register_info)

        prefs = AppSettings(this)

        // Keep the info panel hidden until a status arrives.
        updateViewState(1, null)

        findCachedView<Button>(ViewIds.btnSubmit)!!.setOnClickListener { view ->
            onSubmitClick(
                this,
                view
            )
        }
        findCachedView<Button>(ViewIds.btnClose)!!.setOnClickListener { view ->
            onCancelClick(
                this,
                view
            )
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        statusShown = false
    }

    /**
     * The tracker receives the activity before super.onStart. If the form was opened from here,
     * returning to this screen finishes it.
     */
    override fun onStart() {
        TaxiApplication.instance.tracker.setActivity(this)
        super.onStart()
        if (statusShown) finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog from outliving the activity's window.
        progressDialog?.dismiss()
    }

    /**
     * Both loads run again on every resume on separate threads, so their results can arrive in
     * either order.
     */
    override fun onResume() {
        super.onResume()
        loadInterfaceDescription()
        val registerData = prefs.getRegisterData()
        if (registerData != null) {
            loadRegisterStatus(registerData)
            // The worker thread uses the passed object, not this holder field.
            RegisterDataHolder.registerData = registerData
        }
    }
}
