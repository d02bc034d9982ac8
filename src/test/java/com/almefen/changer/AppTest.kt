package com.almefen.changer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.almefen.changer.ads.AdsPlayManager
import com.almefen.changer.giftboss.GiftbossManager
import com.almefen.changer.manager.UsageData
import com.almefen.changer.ui.MainActivityVF
import com.almefen.changer.ui.fragment.SearchFragmentVFDirections
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.almefen.changer.utils.Constants
import com.renmera.iap.util.IabHelper
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandIns
import java.io.File
import java.time.Duration

/**
 * Base of the app's tests: the stand-ins run, and the app's singletons, which outlive one test's
 * application, are pointed at this test's.
 */
abstract class AppTest {

    private val started = mutableListOf<Activity>()

    /** Work that outlives a test finds its activity finishing and stops there. */
    @After
    fun finishActivities() {
        started.forEach { it.finish() }
    }

    @Before
    fun resetApp() {
        StandIns.start()
        val context = RuntimeEnvironment.getApplication()
        UsageData::class.java.getDeclaredField("mPref").apply { isAccessible = true }
            .set(UsageData.INSTANCE, context.getSharedPreferences("usage_data", 0))
        for (cls in listOf(GiftbossManager::class.java, AdsPlayManager::class.java)) {
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        val movies = context.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES)!!
        Constants.videoPath = File(movies, File(Constants.videoPath).name).path
        Constants.muteVideoPath = File(movies, File(Constants.muteVideoPath).name).path
        Constants.onlyAudioPath = File(movies, File(Constants.onlyAudioPath).name).path
        Constants.audioPath = File(movies, File(Constants.audioPath).name).path
        Constants.blankVoicePath = File(movies, File(Constants.blankVoicePath).name).path
        Constants.combinedAudioPath = File(movies, File(Constants.combinedAudioPath).name).path
        Constants.resultVideoPath = File(movies, File(Constants.resultVideoPath).name).path
        File(tempFile("TEMP_CARD_CONFIG_FILE")).parentFile!!.mkdirs()
        IabHelper.clearPurchases()
        UsageData.INSTANCE.saveValue(UsageData.KEY_USER_STATUS, UsageData.USER_STATUS_ORGANIC)
    }

    fun tempFile(name: String): String =
        GiftbossManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as String

    /** Runs what the main looper has due within the next tenth of a second. */
    fun idle(millis: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * Runs the main looper until the condition holds, its clock moving [step] ms for each 10 ms
     * of real time (10 keeps it in step with the background work).
     */
    fun idleUntil(seconds: Long = 20, step: Long = 100, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < deadline) {
            idle(step)
            Thread.sleep(10)
        }
        assertTrue("timed out waiting", condition())
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { started.add(it.get()) }

    /** The next activity that the given one started, started in turn. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("expected ${cls.simpleName}, got $intent", intent?.component?.className == cls.name)
        return start(cls, intent)
    }

    fun grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Lays a list out on a phone-sized area, so that its rows exist. */
    fun layOut(view: android.view.View) {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, 1920)
    }

    /** Holds the record button down for 400 ms, past its 300 ms start delay, then lets go. */
    fun pressAndRelease(button: android.view.View) {
        val now = android.os.SystemClock.uptimeMillis()
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle(400)
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 400, android.view.MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    /** The main page on the bundled cards config. */
    fun openMain(): MainActivityVF {
        File(tempFile("TEMP_CARD_CONFIG_FILE")).delete()
        val main = start(MainActivityVF::class.java).get()
        idle()
        return main
    }

    fun navController(main: MainActivityVF): NavController = Navigation.findNavController(main, R.id.fragment_container)

    fun currentFragment(main: MainActivityVF): Fragment =
        main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!

    /** Follows the main page's action to the record screen with the bundled celebrity at [index]. */
    fun openRecord(main: MainActivityVF, index: Int = 0): Fragment {
        val model = GiftbossManager.getInstance().giftCardsConfig.celebrities[index]
        navController(main).navigate(SearchFragmentVFDirections.actionMainToRecord(model))
        idle()
        return currentFragment(main)
    }

    /** The text of the latest toast, plain or utilcode's. */
    fun toastText(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.toString()
        ?: (org.robolectric.shadows.ShadowToast.getLatestToast()?.view as? android.widget.TextView)?.text?.toString()
        ?: org.robolectric.shadows.ShadowToast.getLatestToast()?.view
            ?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()
}
