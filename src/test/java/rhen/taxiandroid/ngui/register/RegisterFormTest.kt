package rhen.taxiandroid.ngui.register

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.label.AgreeField
import app.label.CheckField
import app.label.HtmlLabelView
import app.label.NumberField
import app.label.PassportField
import app.label.PhoneNumberView
import app.label.PhotoElementView
import app.label.SelectElementView
import app.label.TextInputView
import app.label.VehicleNumberView
import app.label.VinField
import app.settings.AppSettings
import app.util.metrics.DensityUtils
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import res.R
import rhen.taxiandroid.ngui.register.RegisterTestSupport.alertMessage
import rhen.taxiandroid.ngui.register.RegisterTestSupport.await
import rhen.taxiandroid.ngui.register.RegisterTestSupport.edit
import rhen.taxiandroid.ngui.register.RegisterTestSupport.field
import rhen.taxiandroid.ngui.register.RegisterTestSupport.forResult
import rhen.taxiandroid.ngui.register.RegisterTestSupport.jpeg
import rhen.taxiandroid.ngui.register.RegisterTestSupport.next
import rhen.taxiandroid.ngui.register.RegisterTestSupport.nextStarted
import rhen.taxiandroid.ngui.register.RegisterTestSupport.nextStep
import rhen.taxiandroid.ngui.register.RegisterTestSupport.start
import rhen.taxiandroid.ngui.register.RegisterTestSupport.text
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.spec.LabelHtml
import java.io.File

/** E2: a new driver fills the three steps of the stand-in's form, with photos, and submits them */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegisterFormTest {
    private val server = RegisterTestSupport.startStandIn()

    @After
    fun tearDown() = server.stop()

    /**
     * Closes the step and waits until it is finishing; takeIf gives null until isFinishing turns
     * true, which keeps await polling.
     */
    private fun frmRegister.back(): Boolean {
        findViewById<View>(R.id.close_btn).performClick()
        return await("step closed") { isFinishing.takeIf { it } }
    }

    @Test
    fun stepsAreValidatedKeptAndSubmitted() {
        // nothing saved: the info screen loads the description and opens step 1
        val step1 = nextStep(RegisterTestSupport.openRegistrationFromWelcome())
        assertEquals("Шаг 1 из 3", step1.text(R.id.step_indicator))
        step1.field<TextInputView>("firstname").edit(R.id.etText, "Иван")
        // Typed one character at a time so that the phone widget handles each keystroke; the
        // submitted value is 900-123-4567.
        step1.field<PhoneNumberView>("phone").findViewById<EditText>(R.id.etText).apply { "9001234567".forEach { append("$it") } }
        // The widget keeps 0512 as the number 512, as the submitted JSON shows.
        step1.field<PassportField>("passport").edit(R.id.series_edit, "0512")
        step1.field<PassportField>("passport").edit(R.id.passport_number_edit, "345678")
        // The surname is still empty, so this next must fail with its alert.
        step1.next()
        assertEquals("Необходимо указать: Фамилия", alertMessage())
        step1.field<TextInputView>("surname").edit(R.id.etText, "Иванов")
        step1.next()

        // back with nothing chosen, then forth, fill, back and forth again: step 2 keeps its data
        nextStep(step1).back()
        step1.next()
        val step2 = nextStep(step1)
        // Spinner position 2 is submitted as the value 2.
        step2.field<SelectElementView>("car_brand").findViewById<Spinner>(R.id.selectSpinner).setSelection(2)
        step2.field<TextInputView>("car_model").edit(R.id.etText, "Rio")
        // Lower-case input is submitted in upper case as А123ВС77.
        step2.field<VehicleNumberView>("car_number").edit(R.id.etVehicleNum, "а123вс77")
        step2.field<VinField>("car_vin").edit(R.id.vin_edit, "XTA21099043456789")
        step2.field<CheckField>("child_seat").findViewById<CheckBox>(R.id.check_box).isChecked = true
        // Closing after filling keeps the data, since the reopened step shows the same VIN.
        step2.back()
        step1.next()
        val step2again = nextStep(step1)
        assertEquals("XTA21099043456789", step2again.field<VinField>("car_vin").text(R.id.vin_edit))
        step2again.next()
        // The year was never filled, so it is the only missing field named.
        assertEquals("Необходимо указать: Год выпуска", alertMessage())
        step2again.field<NumberField>("car_year").edit(R.id.number_edit, "2019")
        step2again.next()
        val step3 = nextStep(step2again)
        // On the last step the next button becomes the submit button.
        assertEquals("Отправить", step3.text(R.id.next_btn))
        val html = (step3.findViewById<LinearLayout>(R.id.elements_general_linear).getChildAt(0) as HtmlLabelView).getChildAt(0) as TextView
        // The HTML label's link reaches its TextView as a URLSpan.
        assertEquals("http://127.0.0.1:8089/autocabinet/features", (html.text as Spanned).getSpans(0, html.length(), URLSpan::class.java)[0].url)

        // the sample image through the image loader; the license from the gallery, resized and previewed
        val license = step3.field<PhotoElementView>("photo_license")
        // The sample arrives asynchronously, so await polls until a bitmap 160 px wide is in the
        // view.
        await("sample") { (license.findViewById<ImageView>(R.id.sampleImage).drawable as? BitmapDrawable)?.bitmap?.takeIf { it.width == 160 } }
        step3.next()
        // Both missing items are named in one alert, in form order.
        assertEquals("Необходимо указать: Водительское удостоверение, отметить \"Согласен на обработку персональных данных\"", alertMessage())
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "picked.jpg").apply { writeBytes(jpeg(3000, 2000)) }
        license.findViewById<View>(R.id.photoContainer).performClick()
        // Item 1 of the source dialog is the gallery; item 0, used for the STS below, is the
        // camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(1)
        val pick = forResult(step3)
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(step3).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val preview = (license.findViewById<ImageView>(R.id.photoImage).drawable as BitmapDrawable).bitmap
        // 3000×2000 comes out 2048 wide and, keeping the aspect ratio, 2000 × 2048 / 3000 = 1365.3
        // → 1365 high.
        assertEquals(2048 to 1365, preview.width to preview.height)

        // full screen viewer of the preview; its copy is deleted on return
        license.findViewById<View>(R.id.photoContainer).performClick()
        val show = forResult(step3)
        // Robolectric does not launch the requested activity by itself, so the viewer is started
        // by hand with the same intent.
        assertNotNull(start(frmRegisterPhotoViewer::class.java, show.intent).findViewById<ImageView>(R.id.ivPhoto).drawable)
        shadowOf(step3).receiveResult(show.intent, Activity.RESULT_CANCELED, null)
        // Even a cancelled return removes the copy named in paramFilePath.
        assertFalse(File(Uri.parse(show.intent.getStringExtra("paramFilePath")).path!!).exists())

        // STS by the camera into the FileProvider's file, then deleted
        val sts = step3.field<PhotoElementView>("photo_sts")
        // Registers a camera activity so that the capture intent resolves in the test's package
        // manager.
        shadowOf(step3.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Shot" } })
        sts.findViewById<View>(R.id.photoContainer).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(0)
        val shot = forResult(step3)
        // Writes a picture where the app asked the camera to save it, through the URI in
        // EXTRA_OUTPUT.
        step3.contentResolver.openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(jpeg(1200, 1600)) }
        // RESULT_OK with no data, so the app must read the photo from its own output file.
        shadowOf(step3).receiveResult(shot.intent, Activity.RESULT_OK, null)
        assertNotNull(sts.getData().data)
        sts.findViewById<View>(R.id.deleteButton).performClick()
        // Deleting clears the element's data, which is then submitted as JSON null.
        assertNull(sts.getData().data)

        step3.field<AgreeField>("agree").findViewById<CheckBox>(R.id.check_box).isChecked = true
        step3.next()
        // Submitting leads back to the info screen.
        nextStarted(step3, frmRegisterInfo::class.java)

        // the stand-in has the whole registration as JSON, the app saved it
        val requestId = RegisterDataHolder.registerData.requestId
        // Maps each submitted element id to its raw JSON value.
        val data = ObjectMapper().readTree(server.getSubmitted(requestId))["elements"].associate { it["id"].asText() to it["data"] }
        assertEquals(listOf("Иванов", "900-123-4567", "{\"series\":512,\"number\":345678}", "2", "А123ВС77", "true"),
                listOf("surname", "phone", "passport", "car_brand", "car_number", "agree").map { data[it]!!.asText() })
        // The license photo is submitted as a long encoded string.
        assertTrue(data["photo_license"]!!.asText().length > 1000)
        assertTrue(data["photo_sts"]!!.isNull)
        assertFalse(data.containsKey(""))
        // The app saved the same request id it submitted.
        assertEquals(requestId, AppSettings(RuntimeEnvironment.getApplication()).getRegisterData()!!.requestId)
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun sizesFollowAFractionalDensity() {
        // 240 dpi is 1.5 px per dp: the label's 8 dp bottom margin and 10 dp of padding
        val app = RuntimeEnvironment.getApplication()
        // 8 dp × 1.5 = 12 px and 10 dp × 1.5 = 15 px; both are whole numbers, so the values hold
        // whether the conversion rounds or truncates.
        assertEquals(12, (HtmlLabelView(app, LabelHtml(text = "a")).getChildAt(0).layoutParams as LinearLayout.LayoutParams).bottomMargin)
        assertEquals(15, DensityUtils.dpToPx(10, app.resources.displayMetrics))
    }
}
