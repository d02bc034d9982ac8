package com.almefen.changer.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.almefen.changer.ui.LaunchActivityVF
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.GalleryProvider
import java.io.File
import java.time.Duration

/**
 * Runs the app as Android would: the launcher first, then each activity that the app starts, in
 * turn, with the main looper running; every screen reached is drawn to a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTour {

    private val screens = File("target/screens").apply { mkdirs() }

    private fun runLooper(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Thread.sleep(millis / 10)
    }

    private fun picture(activity: Activity, index: Int) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(screens, "%02d-%s.png".format(index, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Reached ${activity.javaClass.simpleName}: $file")
    }

    @Test
    fun tour() {
        Robolectric.setupContentProvider(GalleryProvider::class.java, "media")
        var activity: Activity = Robolectric.buildActivity(LaunchActivityVF::class.java).setup().get()
        for (index in 1..5) {
            // Run until the activity starts another or leaves, for a minute of the app's time at most.
            var waited = 0L
            while (shadowOf(activity).peekNextStartedActivity() == null && !activity.isFinishing && waited < 60000) {
                runLooper(200)
                waited += 200
            }
            // Images load on background threads.
            repeat(10) { runLooper(100); Thread.sleep(100) }
            picture(activity, index)
            val intent = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val next = Class.forName(intent.component!!.className) as Class<out Activity>
            activity = Robolectric.buildActivity(next, intent).setup().get()
        }
    }
}
