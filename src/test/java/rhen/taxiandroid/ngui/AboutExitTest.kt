/*
 * Works on a frmWelcome built by StartSupport rather than the dispatch helper. The about button
 * must start frmAbout, whose cancel finishes it, and the exit button must stop the Session service
 * and finish the welcome screen.
 */
package rhen.taxiandroid.ngui

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.StartSupport.app

/** S4: the about page from the welcome screen, and exit */
@RunWith(RobolectricTestRunner::class)
class AboutExitTest {

    @Test
    fun aboutAndExit() {
        StartSupport.connection()
        val welcome = StartSupport.welcome().get()
        // A bare View is enough as the click source the handlers take.
        val view = View(welcome)

        welcome.onbtnClickAbout(view)
        // The about screen is not built by the app's start; it is read from the shadow
        // application's started queue and then built here with that intent.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(frmAbout::class.java.name, started.component!!.className)
        val about = Robolectric.buildActivity(frmAbout::class.java, started).setup().get()
        about.onbtnClickCancel(view)
        assertTrue(about.isFinishing)

        welcome.onbtnClickExit(view)
        // The shadow application's stopped-service queue shows the stop request for Session.
        assertEquals(Session::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(welcome.isFinishing)
    }
}
