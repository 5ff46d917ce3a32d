/*
 * Shows a blocking screen whose message and buttons follow the session's numeric client state
 * code. When launched with extras, it instead shows a notice about an incompatible app, with a
 * button that opens that app's system settings page. onCreate reads the extras, sets the
 * pay-by-card button from prefs and calls updateUi, which picks labels, icons and visibility per
 * state. onClickBtnMainAction and onClickBtnPhotoosmotr dispatch on the same state codes to other
 * screens or session calls, and screens started for a result come back through onActivityResult
 * keyed by the request-code constants. All view lookups go through findCachedView, and the back
 * key is swallowed so the screen closes only through finish.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.network.ServerException
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ViewIds
import rhen.taxiandroid.protocol.AbstractPacketSimpleResponse

class frmBlockByState : BaseActivity() {
    /**
     * Maps a view id to the view found by findViewById. findCachedView fills it lazily, and
     * entries stay for the activity's lifetime, so they belong to the layout set in onCreate.
     */
    val viewCache = mutableMapOf<Int, View>()

    /**
     * True when the activity was started with any extras bundle; updateUi and onClickBtnMainAction
     * then ignore the client state and serve the incompatible-app case.
     */
    private var unsupportedApp = false
    private var pkgName: String = ""
    private var appName: String = ""

    /**
     * Set once the app-details settings screen is launched, and reset on the next window focus
     * gain in onWindowFocusChanged.
     */
    private var awaitingSettingsReturn = false

    companion object {
        /**
         * Request codes passed to startActivityForResult and matched in onActivityResult; they
         * must stay distinct so that each result reaches exactly one branch.
         */
        private const val REQUEST_PHOTO = 1
        private const val REQUEST_CONFIRM = 2
        private const val REQUEST_RATE = 3
        private const val PACKAGE_SCHEME = "package"
        private const val SETTINGS_PKG_NAME_KEY = "com.android.settings.ApplicationPkgName"
        private const val PKG_EXTRA_KEY = "pkg"
        private const val SETTINGS_PACKAGE = "com.android.settings"
        private const val INSTALLED_APP_DETAILS_CLASS =
            "com.android.settings.InstalledAppDetails"
    }

    /**
     * Open the system settings page for the provided package name.
     *
     * @param context [Context] used to launch the intent.
     * @param pkgname package name to show.
     */
    private fun openAppSettings(context: Context, pkgname: String) {
        // Builds a package-scheme URI, e.g. package name com.example.app gives
        // package:com.example.app, which the application-details settings action reads to choose
        // the app to show.
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts(PACKAGE_SCHEME, pkgname, null)
        intent.data = uri
        context.startActivity(intent)
        // Raised only after startActivity returns, so a launch failure leaves the flag unset.
        awaitingSettingsReturn = true
    }

    private fun updateUi() {
        // The incompatible-app notice takes precedence over every client state and returns before
        // the state switch, so the pay-by-card button keeps the visibility set in onCreate.
        if (unsupportedApp) {
            (findCachedView(ViewIds.tvMessage) as TextView).text = "Ошибка при запуске программы. Обнаружено несовместимое приложение '$appName'."
            (findCachedView(ViewIds.btnMainAction) as Button).text = "Настройка"
            (findCachedView(ViewIds.btnMainAction) as Button).visibility = View.VISIBLE
            (findCachedView(ViewIds.btnPhotoosmotr) as Button).visibility = View.GONE
            (findCachedView(ViewIds.btnExit) as Button).visibility = View.GONE
            return
        }
        (findCachedView(ViewIds.tvMessage) as TextView).text = session.getClientState().getStateMessage()
        // Branches on the numeric state code. Codes with no branch leave the buttons as they were,
        // while the message line above is already set for every code.
        when (session.getClientState().getState()) {
            0 -> {
                // Code 0 closes the screen instead of changing any button.
                finish()
            }
            1 -> {//OPENSMENA
                (findCachedView(ViewIds.btnMainAction) as Button).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(DrawableRes.icOpenShift), null, null)
                (findCachedView(ViewIds.btnMainAction) as Button).text = "Открыть смену"
                (findCachedView(ViewIds.btnMainAction) as Button).visibility = View.VISIBLE
                (findCachedView(ViewIds.btnPhotoosmotr) as Button).visibility = View.VISIBLE
                (findCachedView(ViewIds.btnExit) as Button).visibility = View.VISIBLE
            }
            2 -> { //PHOTOOSMOTR
                (findCachedView(ViewIds.btnMainAction) as Button).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(DrawableRes.icPhoto), null, null)
                (findCachedView(ViewIds.btnMainAction) as Button).text = "Пройти фотоосмотр"
                (findCachedView(ViewIds.btnMainAction) as Button).visibility = View.VISIBLE
                // The secondary button appears only when the state supplies non-empty button text,
                // and then it shows that text.
                if (session.getClientState().getButtonText().isNotEmpty()) {
                    (findCachedView(ViewIds.btnPhotoosmotr) as Button).visibility = View.VISIBLE
                    (findCachedView(ViewIds.btnPhotoosmotr) as Button).text = session.getClientState().getButtonText()
                } else {
                    (findCachedView(ViewIds.btnPhotoosmotr) as Button).visibility = View.GONE
                }
                (findCachedView(ViewIds.btnExit) as Button).visibility = View.VISIBLE
            }
            // Code 3 hides only the main action and keeps the photoosmotr and exit buttons.
            3 -> {
                (findCachedView(ViewIds.btnMainAction) as Button).visibility = View.GONE
                (findCachedView(ViewIds.btnPhotoosmotr) as Button).visibility = View.VISIBLE
                (findCachedView(ViewIds.btnExit) as Button).visibility = View.VISIBLE
            }
            // Code 4 hides every button, including the pay-by-card button shown in onCreate,
            // leaving only the message.
            4 -> {
                (findCachedView(ViewIds.btnMainAction) as Button).visibility = View.GONE
                (findCachedView(ViewIds.btnPhotoosmotr) as Button).visibility = View.GONE
                (findCachedView(ViewIds.btnExit) as Button).visibility = View.GONE
                (findCachedView(ViewIds.btnPayByCard) as Button).visibility = View.GONE
            }
            5 -> {//NEEDCONFIMATION
                (findCachedView(ViewIds.btnMainAction) as Button).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(DrawableRes.icConfirm), null, null, null)
                (findCachedView(ViewIds.btnMainAction) as Button).text = "Обещанный платёж"
                (findCachedView(ViewIds.btnMainAction) as Button).visibility = View.VISIBLE
                (findCachedView(ViewIds.btnPhotoosmotr) as Button).visibility = View.VISIBLE
                (findCachedView(ViewIds.btnExit) as Button).visibility = View.VISIBLE
            }
            // Codes 11, 15 and 151 share one look: a close-labelled main button with the
            // layoutButtons container hidden. Their click actions differ in onClickBtnMainAction.
            11 -> { //NEEDCONFIRM_HARDCANCEL
                (findCachedView(ViewIds.btnMainAction) as Button).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(DrawableRes.icClose), null, null, null)
                (findCachedView(ViewIds.btnMainAction) as Button).text = "Закрыть"
                (findCachedView(ViewIds.btnMainAction) as Button).visibility = View.VISIBLE
                (findCachedView(ViewIds.layoutButtons) as LinearLayout).visibility = View.GONE
            }
            15 -> { //NEEDCONFIRM_CANCEL
                (findCachedView(ViewIds.btnMainAction) as Button).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(DrawableRes.icClose), null, null, null)
                (findCachedView(ViewIds.btnMainAction) as Button).text = "Закрыть"
                (findCachedView(ViewIds.btnMainAction) as Button).visibility = View.VISIBLE
                (findCachedView(ViewIds.layoutButtons) as LinearLayout).visibility = View.GONE
            }
            17 -> { //VALIDATE_PHONE
                (findCachedView(ViewIds.btnMainAction) as Button).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(DrawableRes.icConfirm), null, null, null)
                (findCachedView(ViewIds.btnMainAction) as Button).text = "Подтвердить номер телефона"
                (findCachedView(ViewIds.btnMainAction) as Button).visibility = View.VISIBLE
                (findCachedView(ViewIds.btnPhotoosmotr) as Button).visibility = View.GONE
                (findCachedView(ViewIds.btnExit) as Button).visibility = View.GONE
                (findCachedView(ViewIds.btnPayByCard) as Button).visibility = View.GONE
            }
            151 -> { //NEEDCONFIRM_ENDTAXOMETER
                (findCachedView(ViewIds.btnMainAction) as Button).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(DrawableRes.icClose), null, null, null)
                (findCachedView(ViewIds.btnMainAction) as Button).text = "Закрыть"
                (findCachedView(ViewIds.btnMainAction) as Button).visibility = View.VISIBLE
                (findCachedView(ViewIds.layoutButtons) as LinearLayout).visibility = View.GONE
            }
        }
    }

    /**
     * Calls findViewById only on the first request for an id and caches a non-null result. A null
     * result is not cached, so a later call retries the lookup.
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The three checks are independent, but the request codes differ, so at most one branch
        // runs; any result other than RESULT_OK is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PHOTO) {
            // An accepted photo confirmation replaces this screen with the photo inspection
            // screen.
            startActivity(Intent(this, frmPhotoOsmotr::class.java))
            finish()
        }
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CONFIRM){
            // After an accepted credit confirmation, the message line is replaced with the text of
            // a fresh credit info response from the session.
            val response: AbstractPacketSimpleResponse = session.getCreditInfo()
            (findCachedView(ViewIds.tvMessage) as TextView).text = response.message
        }
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_RATE){
            // Missing data and a missing rate extra both give a rating of 0, which is still sent.
            val rating: Int = data?.getIntExtra("rate", 0) ?: 0
            session.sendRating(session.getClientState().getOrder().idx,rating)
            // The rating is sent for the current order before the order cancel is finished.
            session.finishOrderCancel()
        }
    }

    //click btn Сменить тариф
    fun onClickBtnChangeTariff(v: View) {
        // The showtype extra tells frmNews what to display; this screen passes 1 here, 3 for pay
        // by card and 6 for phone validation.
        startActivity(Intent(this, frmNews::class.java).putExtra("showtype", 1))
    }

    //click btn Выход
    fun onClickBtnExit(v: View) {
        // The session is shut down before the toast and finish, so the screen closes after the
        // session has stopped.
        session.shutdown(false)
        Toast.makeText(this, "ВЫХОД", Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Handle the main action button: app settings shortcut for an incompatible app or the action of the current blocking state.
     *
     * @param v the triggered [View].
     */
    //click btn Open smena, photoosmotr, confirmation, hardcancel
    fun onClickBtnMainAction(v: View) {
        // Mirrors updateUi: in incompatible-app mode the main button opens that app's settings
        // page instead of acting on the state.
        if (unsupportedApp) {
            openAppSettings(this, pkgName)
            return
        }
        when (session.getClientState().getState()) {
            1 -> //OPENSMENA
                startActivity(Intent(this, frmOpenSmena::class.java))
            2 -> { //PHOTOOSMOTR
                // The !! makes a null info response throw. The response text, with literal
                // backslash-n pairs turned into line breaks, and its success flag fill the
                // confirmation screen, whose OK result is handled under REQUEST_PHOTO.
                val infoPhoto: AbstractPacketSimpleResponse = session.getAddInfoPhoto()!!
                startActivityForResult(
                    Intent(this, frmConfirmation::class.java)
                        .putExtra("namebutton", "Фотоосмотр")
                        .putExtra(
                            "text",
                            infoPhoto.message.replace("\\n", "\n")
                        )
                        .putExtra("iconid", DrawableRes.icPhoto)
                        .putExtra("visiblebtn", infoPhoto.isSuccessful),
                    REQUEST_PHOTO
                )
            }
            // Same confirmation flow as code 2, but with credit info and REQUEST_CONFIRM, so an
            // accepted result refreshes the message in onActivityResult.
            5 -> { //NEEDCONFIMATION
                val infoCredit: AbstractPacketSimpleResponse = session.getAddInfoCredit()!!
                startActivityForResult(
                    Intent(this, frmConfirmation::class.java)
                        .putExtra("namebutton", "Взять")
                        .putExtra("text", infoCredit.message.replace("\\n", "\n"))
                        .putExtra("iconid", DrawableRes.icConfirm)
                        .putExtra("visiblebtn", infoCredit.isSuccessful),
                    REQUEST_CONFIRM
                )
            }
            // Codes 11 and 15 both call finishOrderCancel directly, with no confirmation screen.
            11 //NEEDCONFIRM_HARDCANCEL
            -> session.finishOrderCancel()
            15 //NEEDCONFIRM_CANCEL
            -> session.finishOrderCancel()
            17 //VALIDATE_PHONE
            -> startActivity(Intent(this, frmNews::class.java).putExtra("showtype", 6))
            // Code 151 leaves the taximeter through the session rather than cancelling the order.
            151 //NEEDCONFIRM_ENDTAXOMETER
            -> session.exitTaxometer()
        }
    }

    fun onClickBtnPayByCard(v: View) {
        // The preference is checked again at click time, so the button does nothing when the
        // preference is off, even if the button is visible.
        if (prefs.isPayByCardEnabled()) startActivity(Intent(this, frmNews::class.java).putExtra("showtype", 3))
    }

    fun onClickBtnPhotoosmotr(v: View) {
        // In code 2 this button asks the session to delay the photo inspection; in every other
        // state it opens the same photo confirmation as the main action.
        if (session.getClientState().getState() == 2) {
            try {
                val response = session.takeDelayPhotoosmotr(true)
                // A null response is ignored, and only an unsuccessful one shows its message.
                if (response != null) {
                    if (!response.isSuccessful)
                        session.showMessage("Сообщение", response.message)
                }
            } catch (exception: ServerException) {
                // A server failure is logged and reported with a generic error dialog instead of
                // propagating out of the click handler.
                exception.printStackTrace()
                session.showMessage("Ошибка", "Ошибка при отправке сообщения!")
            }
        } else {
            val infoPhoto: AbstractPacketSimpleResponse = session.getAddInfoPhoto()!!
            startActivityForResult(
                Intent(this, frmConfirmation::class.java)
                    .putExtra("namebutton", "Фотоосмотр")
                    .putExtra("text", infoPhoto.message.replace("\\n", "\n"))
                    .putExtra("iconid", DrawableRes.icPhoto)
                    .putExtra("visiblebtn", infoPhoto.isSuccessful),
                REQUEST_PHOTO
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.blockByState)
        // Reset before the extras are read, so only the current intent decides the mode.
        unsupportedApp = false
        // Any extras bundle switches on incompatible-app mode, even one without the pkgname or
        // appname keys; those fields then become empty strings.
        intent.extras?.let {
            pkgName = it.getString("pkgname").orEmpty()
            appName = it.getString("appname").orEmpty()
            unsupportedApp = true
        }
        // Set before updateUi, so codes 4 and 17 can still hide the button afterwards.
        if (prefs.isPayByCardEnabled()) {
            (findCachedView(ViewIds.btnPayByCard) as Button).visibility = View.VISIBLE
        }else{
            (findCachedView(ViewIds.btnPayByCard) as Button).visibility = View.GONE
        }
        updateUi()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is consumed and never reaches the default handling, so it cannot close this
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // When focus returns after the settings screen was opened, the waiting flag is
            // cleared.
            if (awaitingSettingsReturn) {
                awaitingSettingsReturn = false
            }
        }
    }
}
