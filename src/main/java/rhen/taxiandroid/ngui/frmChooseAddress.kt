/*
 * Shows a grid of addresses decoded from the "adrlist" intent extra and passes either the chosen
 * address or a bare navigator launch to NavigationAppAdapter.navigate. onCreate parses the list,
 * builds the navigation-app adapter from the session, and wires up the grid and the buttons. The
 * grid adapter calls back into onAddressChosen, which warns about missing or approximate
 * coordinates and then opens the map. appListAdapter is set in onCreate and has to exist before
 * any click reaches openAddressOnMap or the navigator button.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.Toast
import app.resources.AddressListAdapter
import app.resources.LayoutRes
import app.resources.NavigationAppAdapter
import app.resources.ViewIds
import rhen.taxiandroid.protocol.AddressRecord
import app.settings.Base64Coder

class frmChooseAddress : BaseActivity(), AddressListAdapter.AddressChooser {
    
    /**
     * Starts empty, so when the intent has no extras bundle the empty-list panel is shown.
     */
    private var addresses: List<AddressRecord> = ArrayList()
    private lateinit var appListAdapter: NavigationAppAdapter
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContentView(LayoutRes.frm_choose_address)
        
        val extras = intent.extras
        if (extras != null) {
            // The !! makes a bundle without an "adrlist" string throw here; the string is decoded
            // with the shared Base64Coder instance.
            val adrlist = extras.getString("adrlist")!!
            addresses = AddressRecord.parseFromStr(adrlist, Base64Coder.getInstance())
        }
        
        appListAdapter = NavigationAppAdapter.fromSession(this, session)
        
        if (addresses.isEmpty()) {
            (findViewById<LinearLayout>(ViewIds.ll_empty_list)).visibility = View.VISIBLE
        } else {
            (findViewById<LinearLayout>(ViewIds.ll_empty_list)).visibility = View.GONE
            
            val gridCommands = findViewById<GridView>(ViewIds.grid_addresses)
            // Passing this as the chooser routes taps on grid items to onAddressChosen.
            gridCommands.adapter = AddressListAdapter.create(this, addresses, session, this)
        }

        (findViewById<Button>(ViewIds.btn_navigator)).setOnClickListener {
            // Launches the navigator with an empty name and zero coordinates, while
            // openAddressOnMap passes the chosen address and true for the last flag.
            NavigationAppAdapter.navigate(
                this@frmChooseAddress,
                appListAdapter,
                session.prefs,
                "", 0.0, 0.0,
                true,
                false
            )
        }

        (findViewById<Button>(ViewIds.btn_back)).setOnClickListener { finish() }
    }
    
    override fun onAddressChosen(item: AddressRecord) {
        // Only exactly 0.0 for both coordinates counts as unknown, and a positive accuracy counts
        // as approximate. Either case only shows a warning and navigation still goes ahead: an
        // item at (0.0, 0.0) gets the unknown warning and is still sent to the navigator.
        if (item.longitude == 0.0 && item.latitude == 0.0) {
            //no get coords
            Toast.makeText(this, "Внимание! Координаты адреса неизвестны", Toast.LENGTH_LONG).show()
        } else if (item.accuracy > 0) {
            Toast.makeText(
                this,
                "Внимание! Указанный адрес содержит не точные координаты",
                Toast.LENGTH_LONG
            ).show()
        }
        openAddressOnMap(item)
    }
    
    private fun openAddressOnMap(item: AddressRecord) {
        NavigationAppAdapter.navigate(
            this, appListAdapter, session.prefs,
            item.name, item.latitude, item.longitude, true, true
        )
    }

    companion object
}
