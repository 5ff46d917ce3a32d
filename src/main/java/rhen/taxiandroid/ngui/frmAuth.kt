/*
 * Runs the sign-in screen where the user picks a vehicle and a driver from the session's lists,
 * enters a PIN when the chosen driver needs one, and then connects. onCreate attaches the PIN text
 * watcher, sets up both spinners, and then restores earlier choices and handles a return code
 * passed in the intent. Each spinner shows a placeholder at position 0, so a list index is always
 * the spinner position minus one. The prefilling flag is raised while code fills the fields, so
 * the listeners keep the restored PIN and error text. On OK, the input is checked on the UI
 * thread, and a worker thread then builds AuthTempData, refreshes the session and connects,
 * sending failures to the main-looper handler.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import app.resources.LayoutRes
import app.resources.StyleRes
import app.resources.ViewIds
import app.network.ServerException
import rhen.taxiandroid.protocol.DriverInfo

class frmAuth : BaseActivity() {
    
    /**
     * Created on the first showProgress call and reused after that; it is dismissed by the handler
     * on failure and again in onDestroy.
     */
    private var progressDialog: android.app.ProgressDialog? = null

    // Set while fields are filled in from a previous attempt, so listeners leave them as they are
    private var prefilling = false

    /**
     * Bound to the main looper so the worker thread in onbtnClickOk can report a failure; only
     * MSG_FAILED is handled, and msg.obj becomes the toast text.
     */
    private val handler = object : android.os.Handler(android.os.Looper.getMainLooper()) {
        override fun handleMessage(msg: android.os.Message) {
            if (msg.what == MSG_FAILED) {
                val pd = progressDialog
                if (pd != null) pd.dismiss()
                android.widget.Toast.makeText(this@frmAuth, msg.obj.toString(), android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The placeholder takes position 0, so the vehicle at list index i appears at position i+1;
     * with a null or empty list the adapter holds only the placeholder.
     */
    private fun createVehicleAdapter(): android.widget.ArrayAdapter<String> {
        val items = mutableListOf("--Выберите--")
        if (session.VehicleList != null && session.VehicleList.size > 0) {
            for (v in session.VehicleList) {
                items.add(v.name)
            }
        }

        val adapter = android.widget.ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(LayoutRes.spinner_dropdown_item)
        return adapter
    }

    /**
     * Built the same way as the vehicle adapter, but without a null check on the list.
     */
    private fun createDriverAdapter(): android.widget.ArrayAdapter<String> {
        val items = mutableListOf("--Выберите--")
        if (session.DriverList.size > 0) {
            for (d in session.DriverList) {
                items.add(d.name)
            }
        }

        val adapter = android.widget.ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(LayoutRes.spinner_dropdown_item)
        return adapter
    }

    /**
     * With one driver the spinner is hidden and its position means nothing, so entry 0 is used.
     * Otherwise position 2 maps to index 1. Position 0 would give index -1, so callers must first
     * reject the placeholder, as onbtnClickOk does.
     */
    private fun getSelectedDriver(): DriverInfo {
        var result = session.DriverList[0]
        if (session.DriverList.size > 1) {
            result = session.DriverList[(findCachedView(ViewIds.spnDriver) as android.widget.Spinner).selectedItemPosition - 1]
        }
        return result
    }

    /**
     * Uses the same position-minus-one mapping as getSelectedDriver for both lists. The PIN is
     * read only when the driver needs a password; otherwise an empty string is sent, so text left
     * in the hidden PIN field is ignored.
     */
    private fun buildAuthData(): AuthTempData {
        var vehicle = session.VehicleList[0]
        if (session.VehicleList.size > 1) {
            vehicle = session.VehicleList[(findCachedView(ViewIds.spnVehicle) as android.widget.Spinner).selectedItemPosition - 1]
        }
        var driver = session.DriverList[0]
        if (session.DriverList.size > 1) {
            driver = session.DriverList[(findCachedView(ViewIds.spnDriver) as android.widget.Spinner).selectedItemPosition - 1]
        }
        var pin = ""
        if (driver.isNeedPassword) {
            pin = (findCachedView(ViewIds.edtPinCode) as android.widget.EditText).text.toString()
        }
        return AuthTempData(vehicle.idx, driver.idx, pin)
    }

    /**
     * Fills the fields from session.prevAuthData first, then acts on the intent's return code. A
     * missing extra defaults to 0, which getErrorMessage maps to null, so no toast appears.
     */
    private fun restoreFromIntent() {
        val authData = session.prevAuthData
        if (authData != null) {
            fillFields(authData)
        }

        val extras = intent.extras
        if (extras != null) {
            val retcode = extras.getInt(EXTRA_RET_CODE, 0)
            when (retcode) {
                3 -> {
                    // Raised before setText so the text watcher does not hide the wrong-PIN error
                    // that is shown just after.
                    prefilling = true
                    val pinField = findCachedView(ViewIds.edtPinCode) as android.widget.EditText?
                    val pd = session.prevAuthData
                    var prevPin = ""
                    if (pd != null) {
                        prevPin = pd.getPinCode()
                    }
                    pinField!!.setText(prevPin)
                    pinField.setSelection(pinField.text.length)
                    showKeyboard()
                    val pinError = findCachedView(ViewIds.tvPinError) as android.widget.TextView
                    pinError.setVisibility(View.VISIBLE)
                    pinError.text = errorWrongPin
                }
                // Code 4 goes to the session instead of showing its error text.
                4 -> session.onSelectionRequired()
                else -> {
                    val errStr = getErrorMessage(retcode)
                    if (errStr != null) {
                        android.widget.Toast.makeText(this, errStr, android.widget.Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        (findCachedView(ViewIds.edtPinCode) as android.widget.EditText).postDelayed({
            // Cleared 1000 ms later rather than at once, so spinner selection callbacks delivered
            // after this method returns still see the flag and keep the restored PIN.
            prefilling = false
        }, 1000)
    }

    /**
     * Raises prefilling but never clears it; the delayed reset in restoreFromIntent does that. An
     * idx that is not in a list leaves that spinner unchanged.
     */
    private fun fillFields(authData: AuthTempData) {
        prefilling = true
        for (v in session.VehicleList) {
            // indexOf returns the first equal element, and +1 skips the placeholder; for example,
            // list index 0 becomes spinner position 1.
            if (v.idx == authData.getVehicleIdx()) {
                (findCachedView(ViewIds.spnVehicle) as android.widget.Spinner).setSelection(session.VehicleList.indexOf(v) + 1)
            }
        }
        for (d in session.DriverList) {
            if (d.idx == authData.getDriverIdx()) {
                (findCachedView(ViewIds.spnDriver) as android.widget.Spinner).setSelection(session.DriverList.indexOf(d) + 1)
            }
        }
        (findCachedView(ViewIds.edtPinCode) as android.widget.EditText).setText(authData.getPinCode())
    }

    private fun setupVehicleSpinner() {
        // With exactly one vehicle, a plain label replaces the spinner, and onbtnClickOk and
        // buildAuthData never read that spinner. An empty list takes the else branch and shows
        // only the placeholder.
        if (session.VehicleList.size == 1) {
            (findCachedView(ViewIds.spnVehicle) as android.widget.Spinner).setVisibility(View.GONE)
            val tv = findCachedView(ViewIds.tvVehicle) as android.widget.TextView
            tv.setVisibility(View.VISIBLE)
            tv.text = session.VehicleList[0].name
        } else {
            (findCachedView(ViewIds.tvVehicle) as android.widget.TextView).setVisibility(View.GONE)
            val vehicleSpinner = findCachedView(ViewIds.spnVehicle) as android.widget.Spinner
            vehicleSpinner.setVisibility(View.VISIBLE)
            vehicleSpinner.setAdapter(createVehicleAdapter())
            vehicleSpinner.setOnItemSelectedListener(object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                    (findCachedView(ViewIds.tvVehicleError) as android.widget.TextView).setVisibility(View.GONE)
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
                }
            })
        }
    }

    /**
     * Handles drivers like setupVehicleSpinner handles vehicles. When only one driver exists, that
     * driver's password flag decides the PIN row. INVISIBLE hides the row but keeps its space, so
     * the layout does not shift.
     */
    private fun setupDriverSpinner() {
        if (session.DriverList.size == 1) {
            (findCachedView(ViewIds.spnDriver) as android.widget.Spinner).setVisibility(View.GONE)
            val tv = findCachedView(ViewIds.tvDriver) as android.widget.TextView
            tv.setVisibility(View.VISIBLE)
            tv.text = session.DriverList[0].name
            (findCachedView(ViewIds.llPinCode) as android.widget.LinearLayout).setVisibility(
                if (!session.DriverList[0].isNeedPassword) View.INVISIBLE else View.VISIBLE
            )
        } else {
            (findCachedView(ViewIds.tvDriver) as android.widget.TextView).setVisibility(View.GONE)
            val driverSpinner = findCachedView(ViewIds.spnDriver) as android.widget.Spinner
            driverSpinner.setVisibility(View.VISIBLE)
            driverSpinner.setAdapter(createDriverAdapter())
            driverSpinner.setOnItemSelectedListener(object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val driverError = findCachedView(ViewIds.tvDriverError) as android.widget.TextView
                    driverError.setVisibility(View.GONE)
                    // The placeholder, or a driver without a password, hides the PIN row and the
                    // keyboard; otherwise the row is shown and the keyboard is raised.
                    if (position == 0 || !session.DriverList[position - 1].isNeedPassword) {
                        (findCachedView(ViewIds.llPinCode) as android.widget.LinearLayout).setVisibility(View.INVISIBLE)
                        hideKeyboard()
                    } else {
                        (findCachedView(ViewIds.llPinCode) as android.widget.LinearLayout).setVisibility(View.VISIBLE)
                        showKeyboard()
                    }
                    // When the user changes the driver, a PIN typed for the previous driver is
                    // cleared; this is skipped during prefill so the restored PIN stays.
                    if (!prefilling) {
                        (findCachedView(ViewIds.edtPinCode) as android.widget.EditText).setText("")
                    }
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
                }
            })
        }
    }

    /**
     * Not cancelable, so the user cannot dismiss it while the connection thread runs; it is only
     * closed by the failure handler or onDestroy.
     */
    private fun showProgress() {
        if (progressDialog == null) {
            progressDialog = android.app.ProgressDialog(this, android.app.AlertDialog.THEME_HOLO_LIGHT)
            progressDialog!!.setMessage("Подключение...")
            progressDialog!!.setIndeterminate(true)
            progressDialog!!.setCancelable(false)
        }
        progressDialog!!.show()
    }

    private fun showKeyboard() {
        val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.showSoftInput(findCachedView(ViewIds.edtPinCode) as android.widget.EditText, 0)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.hideSoftInputFromWindow((findCachedView(ViewIds.edtPinCode) as android.widget.EditText).getWindowToken(), 0)
    }

    /**
     * The order matters here. setContentView must come before any findCachedView call, and the
     * spinners need their adapters before restoreFromIntent selects positions in them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(StyleRes.AppTheme)
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        setContentView(LayoutRes.frm_auth)
        (findCachedView(ViewIds.edtPinCode) as android.widget.EditText).addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Typing hides the PIN error, except during prefill, when code sets the text and the
            // error must stay visible.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!prefilling) {
                    (findCachedView(ViewIds.tvPinError) as android.widget.TextView).setVisibility(View.GONE)
                }
            }
            override fun afterTextChanged(s: android.text.Editable) {}
        })
        setupVehicleSpinner()
        setupDriverSpinner()
        restoreFromIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        val pd = progressDialog
        if (pd != null) pd.dismiss()
    }

    // The back key is swallowed on this screen
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
        return when (keyCode) {
            android.view.KeyEvent.KEYCODE_BACK -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * The checks run in this order: vehicle, driver, then PIN. The first failure shows its error
     * label and returns before any network work starts.
     */
    fun onbtnClickOk(view: View) {
        if (session.VehicleList.size > 1 && (findCachedView(ViewIds.spnVehicle) as android.widget.Spinner).selectedItemPosition == 0) {
            (findCachedView(ViewIds.tvVehicleError) as android.widget.TextView).setVisibility(View.VISIBLE)
            return
        }
        if (session.DriverList.size > 1 && (findCachedView(ViewIds.spnDriver) as android.widget.Spinner).selectedItemPosition == 0) {
            (findCachedView(ViewIds.tvDriverError) as android.widget.TextView).setVisibility(View.VISIBLE)
            return
        }
        // getSelectedDriver is safe to call here, because the check above has already rejected
        // position 0 whenever more than one driver exists.
        if (getSelectedDriver().isNeedPassword && android.text.TextUtils.isEmpty((findCachedView(ViewIds.edtPinCode) as android.widget.EditText).text.toString())) {
            val pinError = findCachedView(ViewIds.tvPinError) as android.widget.TextView
            pinError.setVisibility(View.VISIBLE)
            pinError.text = "Необходимо ввести пин-код!"
            return
        }
        showProgress()
        val self = this
        // The connection runs off the UI thread. On success the activity finishes; on a
        // ServerException the stack trace is printed and a message is posted so the handler closes
        // the dialog and shows a toast.
        Thread {
            try {
                val authData = self.buildAuthData()
                self.session.refreshData(authData)
                self.session.connect(self.prefs.getCallsign(), self.prefs.password, authData.getVehicleIdx(), authData.getDriverIdx(), authData.getPinCode())
                self.finish()
            } catch (e: ServerException) {
                e.printStackTrace()
                self.handler.obtainMessage(MSG_FAILED, "Ошибка подключения!").sendToTarget()
            }
        }.start()
    }

    /**
     * Closes the screen and marks the session inactive.
     */
    fun onbtnClickCancel(view: View) {
        finish()
        session.setActive(false)
    }

    /**
     * Fixed holder for the chosen vehicle idx, driver idx and PIN. As an inner class, it can only
     * be created through a frmAuth instance.
     */
    inner class AuthTempData(vIdx: Int, dIdx: Int, pinCode: String) {
        private val vehicleIdx: Int = vIdx
        private val driverIdx: Int = dIdx
        private val pinCode: String = pinCode

        fun getVehicleIdx(): Int = vehicleIdx
        fun getDriverIdx(): Int = driverIdx
        fun getPinCode(): String = pinCode
    }

    companion object {
        private val MSG_FAILED = 1

        /**
         * Exposes the private key so callers can put the return code into the intent that
         * restoreFromIntent reads.
         */
        val extraRetCodeKey: String
            get() = EXTRA_RET_CODE

        private val EXTRA_RET_CODE = "retcode"
        private val errorWrongPassword = "Неверный позывной или пароль!"
        private val errorWrongPin = "Неверный пин-код водителя!"
        private val errorSelectDriverOrVehicle = "Необходимо выбрать водителя или автомобиль!"
        private val errorConnection = "Ошибка связи!"

        /**
         * Maps codes 2 to 5 to user messages and returns null for any other code, including 0.
         * restoreFromIntent handles codes 3 and 4 itself, so only the other codes reach this
         * method from there.
         */
        fun getErrorMessage(retcode: Int): String? {
            when (retcode) {
                2 -> return errorWrongPassword
                3 -> return errorWrongPin
                4 -> return errorSelectDriverOrVehicle
                5 -> return errorConnection
                else -> return null
            }
        }
    }

    // Views already looked up, keyed by id
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Stores each view found so later lookups skip findViewById; an id that is not found is not
     * cached and is looked up again on each call.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
}
