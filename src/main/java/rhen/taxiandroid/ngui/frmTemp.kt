/*
 * Sends the app to the form that matches a client state and substate, taken from the launching
 * intent or, failing that, from the event bus's pending state. onCreate resolves the pair and
 * passes it to showFormForState, which starts the target activity and reports whether the state
 * was handled. Only when it returns false does this activity show its own layout. State 0 also
 * starts a background scan of installed packages against the incompatible-program list from prefs,
 * storing the first match in the session and calling session.refreshState() when that match
 * changes.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import app.resources.LayoutRes
import org.slf4j.LoggerFactory

class frmTemp : BaseActivity() {
    private var stateClient: Int = 0
    private var substateClient: Int = 0
    private val log = LoggerFactory.getLogger(frmTemp::class.java)

    private fun checkBlockingPackages() {
        val prgList = (applicationContext as TaxiApplication).prefs.parseIncompatiblePrgs();
        // An empty list skips the package query and clears any stored program.
        val notPrg = if (prgList.size == 0)
            null
        else {
            val packages = packageManager.getInstalledPackages(0)

            // Picks the first list entry whose pkgName equals the packageName of any installed
            // package; null entries in the installed list count as no match.
            prgList.find { pr -> packages.find { i -> i?.let { log.info("packageName=" + it.packageName); (pr.pkgName == it.packageName).also { match -> if (match) log.info("MATCH") } } ?: false } != null }
        }
        val oldPrg = session.incompatiblePrg
        session.setIncompatiblePrg(notPrg)
        // For example, null to a match, a match to null, or one package to another all refresh,
        // while the same package twice does not.
        if (oldPrg == null && notPrg != null || oldPrg != null && notPrg == null || oldPrg != null && notPrg != null && oldPrg.pkgName != notPrg.pkgName) {
            log.info("CatchError 18 OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState)
            session.refreshState()
        }
    }

    /**
     * A true result keeps onCreate from setting the placeholder layout; comparing startActivity's
     * Unit result with null makes those branches true.
     */
    private fun showFormForState(state: Int, substate: Int): Boolean {
        log.info("CatchError frmTemp show form OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState + ",NewState = " + state + ",NewSubState = " + substate)
        val prefs = (applicationContext as TaxiApplication).prefs
        return when (state) {
            -5 -> {
                this@frmTemp.startActivity(Intent(this@frmTemp, frmGPSMeter::class.java).putExtra("param_auto_run", true))
                true
            }
            -4 -> true
            -2 -> !(startActivity(Intent(this@frmTemp, frmGPSMeter::class.java)) == null)
            -1 -> {
                finish()
                false
            }
            0 -> {
                // The scan runs on its own thread, so the test below reads the program the session
                // holds now, not the scan's result.
                Thread { checkBlockingPackages() }.start()
                // Both a configured list in prefs and a stored match are needed to block;
                // otherwise the stoyan list opens in a new task.
                if (prefs.getIncompatiblePrgs() != null && session.incompatiblePrg != null) {
                    val incomp = session.incompatiblePrg!!
                    val it = Intent(this@frmTemp, frmBlockByState::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("pkgname", incomp.pkgName).putExtra("appname", incomp.pkgDescr)
                    this@frmTemp.startActivity(it)
                    true
                } else {
                    val it = Intent(this@frmTemp, frmStoyanList::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    !(startActivity(it) == null)
                }
            }
            1, 2, 3, 4, 5, 15, 17, 151 -> !(startActivity(Intent(this@frmTemp, frmBlockByState::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)) == null)
            6 -> when (substate) {
                6, 7 -> !(startActivity(Intent(this@frmTemp, frmOrderAccept::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)) == null)
                8, 9 -> !(startActivity(Intent(this@frmTemp, frmGPSMeter::class.java)) == null)
                // Substate 0 cancels the order and returns false, so the placeholder layout
                // appears.
                0 -> {
                    log.info("CatchError FAIL!!  OldState = " + session.clientState.state + ",OldSubState = " + session.clientState.subState)
                    session.finishOrderCancel()
                    false
                }
                else -> false
            }
            11 -> {
                val it = Intent(this@frmTemp, frmBlockByState::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(it)
                // State 11 also notifies the session service after the block form is started.
                session.sessionService.notifyBlocked()
                true
            }
            12, 121 -> !(startActivity(Intent(this@frmTemp, frmOrderAccept::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)) == null)
            13, 131 -> !(startActivity(Intent(this@frmTemp, frmReservOrderConfirm::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) == null)
            else -> false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log.info("onCreate")
        // Extras win whenever present; absent keys read as 0.
        intent.extras?.let {
            this.stateClient = it.getInt("stateclient")
            this.substateClient = it.getInt("substateclient")
        }
                ?: let {
                    // Without extras the event bus's pending state supplies the pair, and if that
                    // is null too the activity closes without showing anything.
                    this.session.eventBus.pendingState?.let {
                        this.stateClient = it.state
                        this.substateClient = it.subState
                    }
                            ?: let {
                                log.error("notFound pendingState")
                                finish()
                                return
                            }
                }

        log.info("CatchError 26 newState = " + this.stateClient + ", newSubstate = " + this.substateClient)

        if (!showFormForState(this.stateClient, this.substateClient)) {
            setContentView(LayoutRes.temp)
        }
    }

    override fun onNewIntent(intent: Intent) {
        log.info("onNewIntent")
        super.onNewIntent(intent)
    }
}
