package rhen.taxiandroid.ngui.register

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import res.R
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

    /** The stand-in on 8089 (the port of register_url) with a private copy of its data */
    fun startStandIn(): HttpStandIn {
        val dir = Files.createTempDirectory("register-stand-in").toFile()
        File("stubs/server/data").copyRecursively(dir)
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            try {
                return HttpStandIn(HttpStandIn.DEFAULT_PORT, dir).start()
            } catch (e: BindException) {
                // another build's stand-in holds the port for a while
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(500)
            }
        }
    }

    /** A new process has no registration in memory */
    fun resetHolder() {
        RegisterDataHolder.registerData = RegisterData(UUID.randomUUID().toString().replace("-", "").take(30), ArrayList())
        RegisterDataHolder.errors = ArrayList()
    }

    /** Runs the main looper until the value appears (worker threads talk to the stand-in) */
    fun <T> await(what: String, f: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            ShadowLooper.idleMainLooper()
            f()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The launcher screen, then its register button: the intent it starts */
    fun openRegistrationFromWelcome(): Intent {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*PermissionHelper.getAllPermissions())
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val welcome = Robolectric.buildActivity(frmWelcome::class.java, launch).setup().get()
        val button = welcome.findViewById<Button>(R.id.btn_register)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        val intent = shadowOf(welcome).nextStartedActivity
        assertEquals(frmRegisterInfo::class.java.name, intent.component!!.className)
        return intent
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
            Robolectric.buildActivity(cls, intent).setup().get()

    /** The next screen the activity starts (possibly from a worker thread) */
    fun nextStarted(activity: Activity, cls: Class<*>): Intent {
        val intent = await("${cls.simpleName} from ${activity.javaClass.simpleName}") { shadowOf(activity).nextStartedActivity }
        assertEquals(intent.toString(), cls.name, intent.component?.className)
        return intent
    }

    /** The next startActivityForResult (taken off both of Robolectric's lists) */
    fun forResult(activity: Activity): ShadowActivity.IntentForResult {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(started.intent, shadowOf(activity).nextStartedActivity)
        return started
    }

    /** The widget of a form element on the step screen */
    inline fun <reified T : View> frmRegister.field(id: String): T =
            findViewById<LinearLayout>(R.id.elements_general_linear).children()
                    .filterIsInstance<T>().first { (it as FormElement).getData().id == id }

    fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

    fun View.edit(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Types char by char, as the keyboard does */
    fun View.type(id: Int, text: String) = findViewById<EditText>(id).let { e -> text.forEach { e.append(it.toString()) } }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun frmRegister.next() = findViewById<Button>(R.id.next_btn).performClick()

    /** The "Внимание!" dialog's text after a failed step, then closes it */
    fun alertMessage(): String {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val message = shadowOf(dialog).message.toString()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        return message
    }

    fun jpeg(width: Int, height: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(40, 120, 200))
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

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
