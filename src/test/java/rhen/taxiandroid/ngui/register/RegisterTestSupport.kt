/*
 * Holds the steps the registration tests share. startStandIn clears RegisterDataHolder's static
 * state and starts the HTTP server on a temporary copy of its data, so it must run before any
 * screen reads the holder. openRegistrationFromWelcome, nextStarted, nextStep and start drive the
 * app through Robolectric: each startActivity intent is taken off the shadow and turned into a
 * newly built activity. The View and frmRegister extensions reach widgets on a step screen. jpeg
 * and savedRegistration build the input data.
 */
package rhen.taxiandroid.ngui.register

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.label.FormElement
import app.settings.PermissionHelper
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import res.R
import rhen.taxiandroid.comm.awaitValue
import rhen.taxiandroid.ngui.frmWelcome
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.result.RegisterData
import stubs.server.HttpStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.nio.file.Files
import java.util.UUID

/** Shared steps of the registration tests: the HTTP stand-in on the app's port, screens, waiting */
object RegisterTestSupport {

    /** The stand-in on 8089 (the port of register_url) with a private copy of its data; a fresh holder */
    fun startStandIn(): HttpStandIn {
        // A UUID without its dashes has 32 hex characters, and take(30) keeps the first 30, so
        // each test begins with an unused request id and no elements.
        RegisterDataHolder.registerData = RegisterData(UUID.randomUUID().toString().replace("-", "").take(30), ArrayList())
        RegisterDataHolder.errors = ArrayList()
        // Writes null straight into the static backing field. Reading the property then throws
        // UninitializedPropertyAccessException again, so awaitDescription waits for this test's
        // screen to load a description instead of finding the previous test's.
        RegisterDataHolder::class.java.getDeclaredField("registerInterfaceDescription").apply { isAccessible = true }.set(null, null)
        val dir = Files.createTempDirectory("register-stand-in").toFile()
        // The server works on a private temporary copy, so whatever it writes during a test leaves
        // the shared data folder unchanged. The relative path resolves against the working
        // directory of the test run.
        File("stubs/server/data").copyRecursively(dir)
        // Tries to bind every 500 ms for up to 120 000 ms. Once the deadline has passed, the last
        // BindException is rethrown.
        val deadline = System.currentTimeMillis() + 120_000
        while (true) try {
            return HttpStandIn(HttpStandIn.DEFAULT_PORT, dir).start()
        } catch (e: BindException) {
            if (System.currentTimeMillis() > deadline) throw e // another build's stand-in holds the port
            Thread.sleep(500)
        }
    }

    fun <T> await(what: String, f: () -> T?): T = awaitValue(what, f)

    /** The form description, once the info screen has loaded it */
    fun awaitDescription() = await("form description") {
        // The property throws until it has been set, and turning that into null keeps await
        // polling.
        try { RegisterDataHolder.registerInterfaceDescription } catch (e: UninitializedPropertyAccessException) { null }
    }

    /** The launcher screen, its register button, then the info screen it starts */
    fun openRegistrationFromWelcome(): frmRegisterInfo {
        val app = RuntimeEnvironment.getApplication()
        // Every permission the app lists is granted up front, so the screens run as if the user
        // had allowed them all.
        shadowOf(app).grantPermissions(*PermissionHelper.getAllPermissions())
        // Starts from the package's launcher intent, as a real launch would. The !! fails here if
        // the package declares no launcher activity.
        val welcome = start(frmWelcome::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // performClick runs the listener even on a hidden view, so the button's visibility is
        // asserted first.
        welcome.findViewById<Button>(R.id.btn_register).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        return start(frmRegisterInfo::class.java, nextStarted(welcome, frmRegisterInfo::class.java))
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible before it
     * is returned.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** The next screen the activity starts (possibly from a worker thread) */
    fun nextStarted(activity: Activity, cls: Class<*>): Intent =
            await("${cls.simpleName} from ${activity.javaClass.simpleName}") { shadowOf(activity).nextStartedActivity }
                    .also { assertEquals(it.toString(), cls.name, it.component?.className) }

    /** The next step screen */
    fun nextStep(activity: Activity) = start(frmRegister::class.java, nextStarted(activity, frmRegister::class.java))

    /** The next startActivityForResult (taken off both of Robolectric's lists) */
    fun forResult(activity: Activity) = shadowOf(activity).nextStartedActivityForResult
            .also { assertEquals(it.intent, shadowOf(activity).nextStartedActivity) }

    /** The widget of a form element on the step screen */
    inline fun <reified T : View> frmRegister.field(id: String): T = findViewById<LinearLayout>(R.id.elements_general_linear)
            .let { form -> (0 until form.childCount).map { form.getChildAt(it) } }
            .filterIsInstance<T>().first { (it as FormElement).getData().id == id }

    /**
     * setText notifies the EditText's text watchers in the same way a change from the keyboard
     * would.
     */
    fun View.edit(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * Same lookup as the View version. A wrong id makes findViewById return null, and reading text
     * on it throws.
     */
    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun frmRegister.next() = findViewById<Button>(R.id.next_btn).performClick()

    /** The "Внимание!" dialog's text after a failed step, then closes it */
    fun alertMessage(): String {
        // The cast fails when no dialog has been shown yet.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The message is read first, and then the positive button is clicked, which closes the
        // dialog.
        return shadowOf(dialog).message.toString().also { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
    }

    /**
     * Builds a single-colour bitmap of the given size, compresses it as JPEG at quality 90 into
     * the stream, and returns the stream's bytes.
     */
    fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff2878c8.toInt()) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** A complete, valid registration of the stand-in's form */
    fun savedRegistration(requestId: String, photoBase64: String) = RegisterData(requestId, arrayListOf(
            ElementData("surname", "Петров"), ElementData("firstname", "Пётр"), ElementData("patronymic", ""),
            ElementData("phone", "900-123-4567"), ElementData("email", "petrov@example.com"),
            ElementData("passport", "{\"series\":4510,\"number\":123456}"),
            ElementData("car_brand", "2"), ElementData("car_model", "Rio"), ElementData("car_number", "А123ВС77"),
            ElementData("car_vin", ""), ElementData("car_year", "2019"), ElementData("experience", "7"),
            ElementData("child_seat", false),
            ElementData("photo_license", photoBase64), ElementData("photo_sts", null), ElementData("agree", true)))
}
