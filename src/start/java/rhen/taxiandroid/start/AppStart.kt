/*
 * Smoke run that starts the app under Robolectric against local HTTP and dispatch test servers.
 * The stub data is copied into a temporary directory first, so the servers work on a copy and the
 * checked-in files stay unchanged. It then builds the androidx startup provider by hand and
 * launches whatever activity the manifest marks as launcher. Queued main-thread work runs before
 * the screen is drawn to a PNG. Visible texts are gathered by walking the view tree, then written
 * to a file and printed, and both servers are stopped at the end.
 */
package rhen.taxiandroid.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.DispatchStandIn
import stubs.server.HttpStandIn
import java.io.File
import java.nio.file.Files

/**
 * Starts the app under Robolectric as a device would: the Application from the manifest, then the
 * launcher activity. Leaves target/start/screen.png and target/start/texts.txt (the visible texts).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // the servers the app talks to: HTTP (update, registration, cabinet) and dispatch, on the default ports
        val data = Files.createTempDirectory("stand-in-data").toFile()
        // The path is relative to the working directory, so the test must run from the module
        // root.
        File("stubs/server/data").copyRecursively(data)
        val http = HttpStandIn(HttpStandIn.DEFAULT_PORT, data).start()
        val dispatch = DispatchStandIn(DispatchStandIn.DEFAULT_PORT, File(data, "dispatch/dispatch.json")).start()
        val context = RuntimeEnvironment.getApplication()
        // A device creates the manifest's providers before any activity; Robolectric leaves that to the caller.
        Robolectric.setupContentProvider(InitializationProvider::class.java, context.packageName + ".androidx-startup")
        // !! fails the run at once if the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() drives the activity through create, start, resume and visible, so a laid-out
        // view tree exists before drawing.
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        // Runs tasks posted to the main looper during startup, so their effects appear in the
        // capture.
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        // The output directory can be changed with the start.dir system property.
        val out = File(System.getProperty("start.dir", "target/start")).apply { mkdirs() }
        // maxOf(..., 1) keeps a zero-sized root from making createBitmap throw, since it rejects a
        // width or height of 0.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect.
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = ArrayList<String>()
        collectTexts(root, texts)
        File(out, "texts.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("Started ${activity.javaClass.name}; screen: ${File(out, "screen.png").absolutePath}")
        texts.forEach { println("  $it") }
        dispatch.stop()
        http.stop()
    }

    private fun collectTexts(v: View, texts: MutableList<String>) {
        // isShown is false when this view or any ancestor is not visible, so a hidden view's whole
        // subtree is skipped.
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
        // Depth-first in child order, so texts come out in the order the layout holds them.
        if (v is ViewGroup) for (i in 0 until v.childCount) collectTexts(v.getChildAt(i), texts)
    }
}
