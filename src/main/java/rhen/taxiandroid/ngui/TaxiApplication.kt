/*
 * Process-wide application object whose constructor publishes itself as instance. onCreate builds
 * settings, the sound player, notification channels and the session tracker only when the process
 * name contains no ':'. In that process it also watches the whole-app lifecycle, showing the
 * session's overlay when the app goes to the background and hiding it when the app returns.
 * initMessaging lazily creates a single named FirebaseApp from string resources and the sender id
 * of its first caller.
 */
package rhen.taxiandroid.ngui

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.logging.LogConfigurator
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import app.resources.StringRes
import rhen.taxiandroid.comm.Session
import app.settings.AppSettings
import app.settings.NotificationChannels
import app.settings.SessionService
import app.settings.SoundPlayer
import startup.ContextInstaller

class TaxiApplication : Application(), LifecycleObserver {

    companion object {
        @JvmStatic
        lateinit var instance: TaxiApplication
            private set

        private var messaging: FirebaseApp? = null

        fun initMessaging(senderId: String): FirebaseApp {
            // Locking on the companion gives all callers one FirebaseApp. After the first call,
            // senderId is ignored.
            synchronized(this) {
                if (messaging == null) {
                    messaging = FirebaseApp.initializeApp(
                        instance,
                        FirebaseOptions.Builder()
                            .setApplicationId(instance.getString(StringRes.fcm_application_id))
                            .setGcmSenderId(senderId)
                            .setApiKey(instance.getString(StringRes.fcm_api_key))
                            .setProjectId(instance.getString(StringRes.fcm_project_id))
                            .build(),
                        "lime.taxi.driver.id203"
                    )
                }
                return requireNotNull(messaging)
            }
        }

        /**
         * Returns "" if reflection fails; onCreate then finds no ':' and runs the main-process
         * setup.
         */
        fun currentProcessName(): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName()
            }

            // Using reflection since ActivityThread is an internal API
            return try {
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                // Before JELLY_BEAN_MR2 the package name is read instead, and a package name never
                // contains ':'.
                val methodName =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        "currentProcessName"
                    else
                        "currentPackageName"

                // invoke(null) works because the looked-up method is static on ActivityThread.
                activityThreadClass.getDeclaredMethod(methodName).invoke(null) as String
            } catch (e: Exception) {
                ""
            }
        }

    }

    /**
     * These three are set only in the main process's onCreate; reading any of them in another
     * process throws because they stay uninitialized.
     */
    lateinit var prefs: AppSettings

    lateinit var tracker: SessionService

    lateinit var soundPlayer: SoundPlayer

    init {
        instance = this
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs after super.attachBaseContext so the installer gets an attached context, and before
        // onCreate.
        ContextInstaller.install(this);
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP only when no activity of the app is started, not on each
     * change of screen.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        Session.current()?.showOverlayIfNeeded()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        Session.current()?.hideOverlay()
    }

    override fun onCreate() {
        super.onCreate()

        val processName = currentProcessName()

        // Initialise only in the main process, not in secondary ":" processes
        if (!processName.contains(":")) {
            SessionService.init(this)

            prefs = AppSettings(this)

            // Must follow prefs, because the sound player is built from prefs.getFilesPath().
            soundPlayer = SoundPlayer(prefs.getFilesPath())

            LogConfigurator.getInstance()
            NotificationChannels.createChannels(this)
            tracker = SessionService(this)

            // Registered last, so the overlay callbacks can run only after prefs, the tracker and
            // the sound player exist.
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

}
