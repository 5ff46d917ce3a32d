/*
 * Builds the driver's main menu as a grid of MainMenuRec entries and runs the action behind each
 * tile. onCreate wires the grid to MenuAdapter and calls updateMenu, and buildMenuItems decides
 * from prefs and session state which entries appear and whether they are enabled. Risky actions
 * (alarm, exit, photo inspection, free taximeter) open frmConfirmation with request codes 1 to 4,
 * and onActivityResult acts on that code only when the result is RESULT_OK. Setting tiles open
 * radio-button dialogs built from createDialog's radio group. After a change they either save the
 * preference and call updateMenu so the tile's icon updates, or save and close the menu.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.widget.GridView
import android.widget.RadioButton
import android.widget.RadioGroup
import app.menu.SettingsMenuActivity
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.NavigationAppAdapter
import app.resources.StringRes
import app.resources.ViewIds
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.AbstractPacketSimpleResponse
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.system.MainMenuRec

class frmMainMenu : SettingsMenuActivity() {

    /**
     * Cache of views by id, filled by findCachedView. A lookup that returns null is not cached, so
     * a missing id is searched again on every call.
     */
    private val viewCache = mutableMapOf<Int, View>()

    private fun findCachedView(viewId: Int): View? {
        val cached = viewCache[viewId]
        if (cached != null) return cached

        val view = findViewById<View>(viewId) ?: return null
        viewCache[viewId] = view
        return view
    }

    /**
     * Adds one radio button per district and pre-checks the one whose idx equals the default
     * district's idx. Tapping a button dismisses the dialog, saves that district as default and
     * finishes the menu.
     */
    private fun showRegionDialog() {
        val dialog = createDialog()
        dialog.setTitle("Выбор региона")
        val group = dialog.findViewById<RadioGroup>(ViewIds.radio_group)
        for (district in session.prefs.getDistricts()) {
            val button = RadioButton(this)
            button.text = district.name
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            if (district.idx == session.prefs.getDefaultDistrict().idx) button.isChecked = true
            button.setOnClickListener {
                dialog.dismiss()
                // Choosing the district that is already the default skips the reconnect but still
                // saves it and closes the menu. The reconnect is requested before the new default
                // is stored.
                if (session.prefs.getDefaultDistrict().idx != district.idx) {
                    session.sessionService.reconnect()
                }
                session.prefs.setDefaultDistrict(district)
                finish()
            }
            group.addView(button)
        }
        dialog.show()
    }

    private fun showModeDialog() {
        val dialog = createDialog()
        dialog.setTitle(getString(StringRes.dialog_mode_title))
        val group = dialog.findViewById<RadioGroup>(ViewIds.radio_group)
        // These strings must match what prefs.getCurrThemeMode() is compared against in buildMenuItems.
        // Any other value shows the auto icon.
        val types: MutableList<String> = ArrayList()
        types.add("auto")
        types.add("day")
        types.add("night")
        for (type in types) {
            val button = createTypeButton(dialog, type)
            group.addView(button)
        }
        dialog.show()
    }

    /**
     * Assigned in onCreate. Only the "Карта" tile's action reads it, so it must be set before that
     * tile can be tapped.
     */
    private lateinit var appListAdapter: NavigationAppAdapter

    private fun showFreeOrderSoundDialog() {
        val dialog = createDialog()
        dialog.setTitle(getString(StringRes.menu_free_order_sound))
        val group = dialog.findViewById<RadioGroup>(ViewIds.radio_group)
        val button1 = createRadioButton(getString(StringRes.rb_on))
        // The two buttons mirror one boolean, so exactly one starts checked. Each click dismisses,
        // stores the new value and calls updateMenu so the sound tile switches between its on and
        // off icons.
        button1.isChecked = prefs.getSoundFreeOrder()

        button1.setOnClickListener {
            dialog.dismiss()
            prefs.setSoundFreeOrder(true)
            updateMenu()
        }
        val button2 = createRadioButton(getString(StringRes.rb_off))
        button2.isChecked = !prefs.getSoundFreeOrder()
        button2.setOnClickListener {
            dialog.dismiss()
            prefs.setSoundFreeOrder(false)
            updateMenu()
        }
        group.addView(button1)
        group.addView(button2)
        dialog.show()
    }


    /**
     * Request codes match the startActivityForResult calls in buildMenuItems: 1 alarm, 2 exit, 3
     * photo inspection, 4 taximeter. Any result other than RESULT_OK, such as a cancelled
     * confirmation, does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Тревога
            if (requestCode == 1) {
                // The alarm signal sounds and onAlarmSent is called only when sendMessageToServer reports true.
                if (session.sendMessageToServer(-2, "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!")) { session.alarm.activate(); session.sessionService.onAlarmSent() }
            }
            // Выход из программы
            if (requestCode == 2) {
                // Stops the Session service before closing this screen.
                stopService(Intent(getBaseContext(), Session::class.java))
                logger.info("Нажата кнопка 'ВЫХОД'")
                finish() // Закрыть Frame
            }
            // Фото
            if (requestCode == 3) {
                val intent = Intent(this, frmPhotoOsmotr::class.java)
                startActivity(intent)
                finish()
            }
            // Таксометр
            if (requestCode == 4) {
                // Clears the order and the meter's logo and trip number, then loads the default
                // tariff and resets the meter. The taximeter screen therefore opens as a free ride
                // with no order attached. reset runs after setTariff.
                session.clientState.setOrder(OrderRecord.NullOrderRecord)
                session.gpsMeter.logoName = null
                session.gpsMeter.tripNumber = -1
                session.gpsMeter.setTariff(prefs.getDefaultTariff())
                session.gpsMeter.reset()
                val intent = Intent(getBaseContext(), frmGPSMeter::class.java)
                startActivity(intent)
                finish()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //RequestWindowFeature - убирает заголовок приложения
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.frm_main_menu)
        // prefs must be assigned before updateMenu, because buildMenuItems reads it for several
        // tiles.
        prefs = (applicationContext as TaxiApplication).prefs
        menuAdapter = MenuAdapter()
        (findCachedView(ViewIds.grid_menu) as GridView).adapter = menuAdapter
        appListAdapter = NavigationAppAdapter.NavigationApps.fromSession(this, session)
        updateMenu()
    }


    override fun onSettingsChanged() {
        updateMenu()
    }


    /**
     * Tiles appear in the order they are added. Some are conditional: the taximeter tile needs at
     * least one tariff, photo inspection needs a count above zero, balance top-up needs card
     * payment enabled, the meet-order tile needs the feature available, and the region tile needs
     * more than one district.
     */
    override fun buildMenuItems(): List<MainMenuRec> {
        val list: MutableList<MainMenuRec> = ArrayList()
        list.add(MainMenuRec("Сообщение диспетчеру", DrawableRes.ic_menu_message, true, { openMessages() }))
        list.add(MainMenuRec("Предварит. заказы", DrawableRes.ic_menu_reservations, true, { openReservations() }))
        if (session.prefs.getTariffList().size > 0) {
            list.add(MainMenuRec(
                "Таксометр",
                DrawableRes.ic_menu_taximeter,
                session.clientState.getState() == 0,
                {
                    intent = Intent(baseContext, frmConfirmation::class.java)
                        .putExtra("namebutton", "ОТКРЫТЬ")
                        .putExtra("text", "ОТКРЫТЬ СВОБОДНЫЙ ТАКСОМЕТР?")
                        .putExtra("iconid", DrawableRes.ic_confirm_taximeter)
                        .putExtra("visiblebtn", true)
                    startActivityForResult(intent, 4)
                }
            ))
        }
        list.add(MainMenuRec("Карта", DrawableRes.ic_menu_map, true, {
            NavigationAppAdapter.NavigationApps.navigate(
                act = this,
                adapter = appListAdapter,
                prefs = session.prefs,
                label = "",
                latitude = 0.0,
                longitude = 0.0,
                finishAfter = true,
                buildRoute = false,
            )
        }))
        list.add(MainMenuRec("Выход", DrawableRes.ic_menu_exit, true, {
            intent = Intent(baseContext, frmConfirmation::class.java)
                .putExtra("namebutton", "ВЫХОД")
                .putExtra("text", "ВЫ УВЕРЕНЫ ?")
                .putExtra("iconid", DrawableRes.ic_menu_exit)
                .putExtra("visiblebtn", true)
            startActivityForResult(intent, 2)
        }))
        if (session.clientState.getPhotoOsmotrCount() > 0) {
            list.add(MainMenuRec("Фотоосмотр", DrawableRes.ic_menu_photo, true, {
                // addInfoPhoto is expected to be set whenever the photo count is above zero. The
                // !! throws if it is null when the tile is tapped.
                val addInfoPhoto: AbstractPacketSimpleResponse = session.addInfoPhoto!!
                intent = Intent(this, frmConfirmation::class.java)
                    .putExtra("namebutton", "Фотоосмотр")
                    .putExtra(
                        "text",
                        addInfoPhoto.message.replace("\\n", "\n")
                    )
                    .putExtra("iconid", DrawableRes.ic_menu_photo)
                    .putExtra("visiblebtn", addInfoPhoto.isSuccessful)
                    .putExtra("gravity_top", true)
                startActivityForResult(intent, 3)
            }))
        }
        list.add(MainMenuRec("Тревога", DrawableRes.ic_menu_alarm, true, {
            intent = Intent(baseContext, frmConfirmation::class.java)
                .putExtra("namebutton", "ТРЕВОГА")
                .putExtra("text", "ВЫ УВЕРЕНЫ ?")
                .putExtra("iconid", DrawableRes.ic_menu_alarm)
                .putExtra("visiblebtn", true)
            startActivityForResult(intent, 1)
        }))
        if (prefs.isPayByCardEnabled()) {
            list.add(MainMenuRec("Пополнить баланс", DrawableRes.ic_menu_balance, true, {
                intent = Intent(this, frmNews::class.java)
                    .putExtra("showtype", 3) // Пополнение баланса
                startActivity(intent)
                finish()
            }))
        }
        list.add(MainMenuRec("Личный кабинет", DrawableRes.ic_menu_cabinet, true, {
            intent = Intent(this, frmNews::class.java)
            startActivity(intent)
            finish()
        }))
        list.add(MainMenuRec(
            getString(StringRes.menu_free_order_sound),
            if (prefs.getSoundFreeOrder()) DrawableRes.ic_menu_sound_on else DrawableRes.ic_menu_sound_off,
            true,
            { showFreeOrderSoundDialog() }
        ))
        list.add(MainMenuRec("История", DrawableRes.ic_menu_history, true, {
            intent = Intent(baseContext, frmHistory::class.java)
            startActivity(intent)
            finish()
        }))
        // "day" and "night" select their own icons. Any other value, including "auto", shows the
        // auto icon.
        val typeImg =
            if (prefs.getCurrThemeMode() == "day") DrawableRes.ic_menu_mode_day else if (prefs.getCurrThemeMode() == "night") DrawableRes.ic_menu_mode_night else DrawableRes.ic_menu_mode_auto
        list.add(MainMenuRec("Режим", typeImg, true, { showModeDialog() }))
        if (prefs.isMeetOrderForAutoAvailable()) {
            list.add(MainMenuRec(
                getString(StringRes.menu_meet_order_for_auto),
                if (prefs.isMeetOrderForAuto()) DrawableRes.ic_menu_meet_order_on else DrawableRes.ic_menu_meet_order_off,
                true,
                { showMeetOrderDialog() }
            ))
        }
        list.add(MainMenuRec(
            getString(StringRes.menu_predvar_order_for_auto),
            if (session.prefs.isPredvarOrderForAuto()) DrawableRes.ic_menu_predvar_order_on else DrawableRes.ic_menu_predvar_order_off,
            true,
            { showPredvarOrderDialog() }
        ))
        // With zero or one district the region tile is omitted. Otherwise its title shows the
        // current default district's name.
        if (prefs.getDistricts().size > 1) list.add(MainMenuRec(
            "Регион: " + session.prefs.getDefaultDistrict().name,
            DrawableRes.ic_menu_region,
            true,
            { showRegionDialog() }
        ))
        return list
    }
}
