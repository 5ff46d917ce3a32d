/*
 * Shows the action menu for one stoyan, passed in by index and name through intent extras, and
 * turns each button press into a session call. onCreate must run first: it reads the extras into
 * the fields that every click handler uses, and it labels the check and finish-district buttons
 * from the checked and checkedfinish flags. Marking and unmarking can go through the
 * frmConfirmation form, whose result comes back through onActivityResult keyed by the two request
 * codes. Handlers that act on the session close the menu with finish(). Cancelled confirmations
 * and refused free-order requests leave it open.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ViewIds
import org.slf4j.LoggerFactory

class frmStoyanMenu : BaseActivity() {
    /**
     * Index received in the stoyanidx extra; it is passed unchanged to every session call and to
     * the free-order list.
     */
    private var stoyanIdx: Int = 0
    /**
     * Set in onCreate from the stoyanname extra, falling back to an empty string, so reading it
     * before onCreate throws.
     */
    private lateinit var stoyanName: String
    /**
     * True when the driver is already marked on this stoyan; it switches the check button between
     * marking and unmarking.
     */
    private var checked: Boolean = false
    private var checkedFinish: Boolean = false
    /**
     * Sent with the confirmation opened when checked is true, that is, when unmarking; an OK
     * result for it calls session.checkOnStoyan().
     */
    private val requestCodeCheck = 1
    /**
     * Sent with the confirmation opened when marking while already marked elsewhere; an OK result
     * for it marks on this stoyan via startEkipOnStoyan.
     */
    private val requestCodeUncheck = 2
    private val log = LoggerFactory.getLogger(frmStoyanMenu::class.java)
    /**
     * Loaded on first use only, then reused for both buttons.
     */
    private val checkIcon by lazy { resources.getDrawable(DrawableRes.iconCheck) }
    private val uncheckIcon by lazy { resources.getDrawable(DrawableRes.iconUncheck) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as backing out of the confirmation, matches
        // neither branch and leaves this menu open.
        if (resultCode == Activity.RESULT_OK && requestCode == requestCodeCheck) {
            session.checkOnStoyan()
            finish()
        }
        if (resultCode == Activity.RESULT_OK && requestCode == requestCodeUncheck) {
            session.startEkipOnStoyan(stoyanIdx)
            finish()
        }
    }

    fun onClickBtnBack(view: View) {
        finish()
    }

    //Отметка на стоянке
    fun onClickBtnCheck(view: View) {
        if (!checked) {
            // Already marked on another stoyan: ask first, and mark here only after the
            // confirmation returns OK.
            if (session.stateStorage.isCheckedOnStoyan()) {
                val it = Intent(this, frmConfirmation::class.java).apply {
                    putExtra("namebutton", "Отметить на другой стоянке")
                    putExtra("text", "ВЫ УВЕРЕНЫ ?")
                    putExtra("iconid", DrawableRes.iconCheck)
                    putExtra("visiblebtn", true)
                }
                startActivityForResult(it, requestCodeUncheck)
            } else {
                session.startEkipOnStoyan(stoyanIdx)
                finish()
            }
        } else {
            val it = Intent(this, frmConfirmation::class.java).apply {
                putExtra("namebutton", "Снять с отметки?")
                putExtra("text", "ВЫ УВЕРЕНЫ ?")
                putExtra("iconid", DrawableRes.iconUncheck)
                putExtra("visiblebtn", true)
            }
            startActivityForResult(it, requestCodeCheck)
        }
    }

    fun onClickBtnCheckFinish(view: View) {
        // checkedFinish chooses between setting this stoyan as the finish district and clearing
        // that mark; neither path asks for confirmation.
        if (!checkedFinish) {
            session.finishEkipOnStoyan(stoyanIdx)
            finish()
        } else {
            session.finishEkipCheck(stoyanIdx)
            finish()
        }
    }

    fun onClickBtnEkips(view: View) {
        session.showEkipList(stoyanIdx, stoyanName)
        finish()
    }

    fun onClickBtnFreeOrder(view: View) {
        log.info("getSession().getPrefs().getShowFreeOrder_strict()= " + session.prefs.isShowFreeOrderStrict())
        // The GPS and stand checks apply only when prefs.isShowFreeOrderStrict() is true; otherwise the
        // free-order list opens without them.
        if (session.prefs.isShowFreeOrderStrict()) {
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            log.info("manager.isProviderEnabled( LocationManager.GPS_PROVIDER )= " + manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            log.info("getSession().getStateStorage().isCheckedOnStoyan()= " + session.stateStorage.isCheckedOnStoyan())
            // A disabled GPS provider or a missing current mark is enough to refuse; the return
            // keeps the menu open behind the dialog.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !session.stateStorage.isCheckedOnStoyan()) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("Для просмотра свободных заказов водитель должен быть отмечен на стоянке и должен быть включен GPS")
                        .setCancelable(true)
                        .setNegativeButton("Закрыть", null)
                val alert = builder.create()
                alert.show()
                return
            }
        }
        val it = Intent(this, frmFreeOrderList::class.java).putExtra("stoyanidx", stoyanIdx).putExtra("stoyanname", stoyanName).putExtra("freelist", true)
        startActivity(it)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.stoyanMenu)
        // The !! throws if the activity is started without any extras bundle; missing keys inside
        // it fall back to 0, false or the empty name.
        val extras = intent.extras!!
        this.stoyanIdx = extras.getInt("stoyanidx")
        this.stoyanName = extras.getString("stoyanname") ?: ""
        this.checked = extras.getBoolean("checked")
        this.checkedFinish = extras.getBoolean("checkedfinish")

        findViewById<TextView>(ViewIds.txtStoyanName).text = stoyanName

        // icons go to the left in the landscape orientations 1 and 3, otherwise on top
        val landscape = prefs.getOrientation().let { it == 1 || it == 3 }
        if (!checked) {
            findViewById<Button>(ViewIds.btnCheck).text = "Отметить на стоянке"
            // For example, orientation 3 puts the icon in the left slot, and orientation 2 puts
            // it in the top slot.
            findViewById<Button>(ViewIds.btnCheck).setCompoundDrawablesWithIntrinsicBounds(if (!landscape) null else checkIcon, if (landscape) null else checkIcon, null, null)
        } else {
            findViewById<Button>(ViewIds.btnCheck).text = "Снять со стоянки"
            findViewById<Button>(ViewIds.btnCheck).setCompoundDrawablesWithIntrinsicBounds(if (!landscape) null else uncheckIcon, if (landscape) null else uncheckIcon, null, null)
        }

        // The finish-district button stays disabled when getFinishDistrictMode() returns 0, though
        // its label and icon are still set below.
        findViewById<Button>(ViewIds.btnCheckFinish).isEnabled = session.prefs.getFinishDistrictMode() != 0
        if (!checkedFinish) {
            findViewById<Button>(ViewIds.btnCheckFinish).text = "Район окончания"
            findViewById<Button>(ViewIds.btnCheckFinish).setCompoundDrawablesWithIntrinsicBounds(if (!landscape) null else checkIcon, if (landscape) null else checkIcon, null, null)
        } else {
            findViewById<Button>(ViewIds.btnCheckFinish).text = "Убрать район окончания"
            findViewById<Button>(ViewIds.btnCheckFinish).setCompoundDrawablesWithIntrinsicBounds(if (!landscape) null else uncheckIcon, if (landscape) null else uncheckIcon, null, null)
        }
    }
}
