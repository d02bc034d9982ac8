/*
 * Robolectric tests of the record screen's controls, run with camera permissions granted or not
 * and VIP set or not before openMain. They cover the aspect-ratio popup resizing the camera frame
 * and recorder, and the camera switch replacing the recorder without adding views. They also cover
 * the permissions screen shown when access is missing, the filter list with the GL filter read
 * back from the recorder, the voice picker dialog with search and locked entries, and the timeout
 * layout's countdown, skip and close. Views are found by id under the fragment's view, and the
 * looper is idled after actions whose effects are posted.
 */
package com.almefen.changer

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.almefen.changer.manager.UsageData
import com.almefen.changer.ui.VipActivityVF
import com.almefen.changer.ui.fragment.PermissionsFragment
import com.almefen.changer.ui.fragment.RecordFragmentVF
import com.almefen.changer.utils.Cache
import com.almefen.changer.utils.Constants
import com.blankj.utilcode.util.ScreenUtils
import com.daasuu.gpuv.egl.filter.GlFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordScreenTest : AppTest() {

    /**
     * Reads the recorder's private filter field by reflection, so the test sees the filter
     * actually installed and not just the fragment's selection.
     */
    private fun recorderFilter(fragment: RecordFragmentVF): Any? = fragment.gpuCameraRecorder!!.javaClass
        .getDeclaredField("filter").apply { isAccessible = true }.get(fragment.gpuCameraRecorder)

    @Test
    fun opensWithTheSelectedVoiceAndResizesToThePickedRatio() {
        UsageData.INSTANCE.saveValue(UsageData.KEY_IS_VIP, true)
        grantPermissions()
        val fragment = openRecord(openMain()) as RecordFragmentVF
        assertEquals("Alice", fragment.celebrityModel!!.celebrityName)
        // The avatar drawable is set later, so the test idles until it arrives.
        idleUntil { fragment.requireView().findViewById<android.widget.ImageView>(R.id.avatar_iv).drawable != null }
        val cameraViews = fragment.requireView().findViewById<FrameLayout>(R.id.wrap_view)
        // The camera frame holds one child; resizing and switching camera must keep it at one
        // rather than stacking preview views.
        assertEquals(1, cameraViews.childCount)

        fragment.requireView().findViewById<View>(R.id.record_size_iv).performClick()
        val popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow
        // The ratio popup is found as the application's latest popup window; choosing 1:1 makes
        // the frame a square as wide as the screen and the video size 600x600.
        popup.contentView.findViewById<View>(R.id.resize_1_1_iv).performClick()
        val params = fragment.requireView().findViewById<FrameLayout>(R.id.wrap_view).layoutParams
        assertEquals(ScreenUtils.getScreenWidth(), params.width)
        assertEquals(params.width, params.height)
        assertEquals(Size(600, 600), fragment.videoSize)
        assertNotNull(fragment.gpuCameraRecorder)
        assertEquals(1, cameraViews.childCount)

        val recorder = fragment.gpuCameraRecorder
        val viewCount = cameraViews.childCount
        fragment.requireView().findViewById<View>(R.id.camera_switch_iv).performClick()
        assertNotNull(fragment.gpuCameraRecorder)
        // Switching camera builds a new recorder instance while the frame's view count stays the
        // same.
        assertNotSame(recorder, fragment.gpuCameraRecorder)
        assertEquals(viewCount, cameraViews.childCount)
        // With camera.clip set to this file, press and release leave videoPath holding the text
        // written here.
        val clip = File.createTempFile("clip", ".mp4").apply { writeText("filmed") }
        System.setProperty("camera.clip", clip.path)
        pressAndRelease(fragment.requireView().findViewById(R.id.voice_record_btn))
        assertEquals("filmed", File(Constants.videoPath).readText())
    }

    /**
     * Opening record without granted permissions must detour to the permissions fragment, whose
     * request includes the camera permission.
     */
    private fun askForPermissions(): Pair<com.almefen.changer.ui.MainActivityVF, org.robolectric.shadows.ShadowActivity.PermissionsRequest> {
        val main = openMain()
        openRecord(main)
        assertEquals(R.id.permissions_fragment, navController(main).currentDestination!!.id)
        assertTrue(currentFragment(main) is PermissionsFragment)
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        return Pair(main, asked)
    }

    @Test
    fun withoutPermissionsTheScreenAsksAndGrantingReturnsToRecording() {
        UsageData.INSTANCE.saveValue(UsageData.KEY_IS_VIP, true)
        val (denied, deniedRequest) = askForPermissions()
        // An empty result leaves the permissions screen in place.
        denied.onRequestPermissionsResult(deniedRequest.requestCode, arrayOf(), IntArray(0))
        idle()
        assertEquals(R.id.permissions_fragment, navController(denied).currentDestination!!.id)
        // Results sized for three permissions, all denied, show the denied toast and still stay on
        // the permissions screen.
        denied.onRequestPermissionsResult(deniedRequest.requestCode, deniedRequest.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals("Permission request denied", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.permissions_fragment, navController(denied).currentDestination!!.id)

        val (main, asked) = askForPermissions()
        // Permissions are granted in the app's state as well as in the callback result; navigation
        // then returns to record with Alice still the selected voice.
        grantPermissions()
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        idle()
        assertEquals(R.id.record_fragment, navController(main).currentDestination!!.id)
        assertEquals("Alice", (currentFragment(main) as RecordFragmentVF).celebrityModel!!.celebrityName)
    }

    @Test
    fun filterTapMarksTheRowAndSetsTheRecorderFilterAndNoneClearsBoth() {
        UsageData.INSTANCE.saveValue(UsageData.KEY_IS_VIP, true)
        grantPermissions()
        val fragment = openRecord(openMain()) as RecordFragmentVF
        val view = fragment.requireView()
        view.findViewById<View>(R.id.voice_filter_iv).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.filter_layout).visibility)
        val rows = view.findViewById<RecyclerView>(R.id.filter_rv)
        layOut(rows)
        // Taps row 1 and lays out again so the rebound holders show the new check marks; the
        // fragment and the recorder must both hold that row's filter instance.
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        layOut(rows)
        assertSame(Cache.filterList[1], fragment.selectedFilter)
        assertSame(Cache.filterList[1].filter, recorderFilter(fragment))
        assertEquals(View.VISIBLE, rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.check_iv).visibility)
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.check_iv).visibility)

        // None clears the selection, puts a plain GlFilter on the recorder and hides every check
        // mark; the exact class is compared, so a subclass would fail the check.
        view.findViewById<View>(R.id.none_layout).performClick()
        layOut(rows)
        assertNull(fragment.selectedFilter)
        assertEquals(GlFilter::class.java, recorderFilter(fragment)!!.javaClass)
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.check_iv).visibility)
    }

    @Test
    fun voicePickerSearchNarrowsTheGridAndALockedVoiceOpensTheVipPage() {
        grantPermissions()
        val main = openMain()
        shadowOf(main).nextStartedActivity
        val fragment = openRecord(main) as RecordFragmentVF
        fragment.requireView().findViewById<View>(R.id.voice_change_view).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<EditText>(R.id.search_input)
        val delete = dialog.findViewById<View>(R.id.delete_iv)
        // The search ignores case: CAR matches only Carla, and the delete icon shows while there
        // is text; clearing it brings back all three visible voices.
        input.setText("CAR")
        assertEquals(listOf("Carla"), fragment.searchResultAdapter!!.dataList.map { it.celebrityName })
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        assertEquals("", input.text.toString())
        assertEquals(View.GONE, delete.visibility)
        assertEquals(3, fragment.searchResultAdapter!!.itemCount)

        val grid = dialog.findViewById<RecyclerView>(R.id.celebrity_rv)
        layOut(grid)
        // For this non-VIP user position 1 opens the VIP page and keeps Alice selected, while
        // position 2 switches the voice to Carla.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val vip = shadowOf(main).nextStartedActivity
        assertEquals(VipActivityVF::class.java.name, vip.component!!.className)
        assertEquals("Alice", fragment.celebrityModel!!.celebrityName)
        grid.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals("Carla", fragment.celebrityModel!!.celebrityName)
    }

    @Test
    fun timeoutLayoutCountsDownAndClosesOrOffersTheVipPage() {
        grantPermissions()
        UsageData.INSTANCE.saveValue(UsageData.KEY_HAS_FIRST_RECORDED, true)
        val main = openMain()
        shadowOf(main).nextStartedActivity
        val fragment = openRecord(main) as RecordFragmentVF
        val view = fragment.requireView()
        val now = SystemClock.uptimeMillis()
        // A lone ACTION_DOWN, with first-recorded set and no VIP, brings up the timeout layout.
        view.findViewById<View>(R.id.voice_record_btn).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle()
        val layout = view.findViewById<View>(R.id.timeout_layout)
        assertEquals(View.VISIBLE, layout.visibility)
        val countDown = view.findViewById<TextView>(R.id.count_down_time)
        idle(3000)
        // After 3 seconds a countdown from one minute reads 00:57, or 00:56 depending on when the
        // tick lands.
        assertTrue(countDown.text.toString(), countDown.text.toString() in listOf("00:56", "00:57"))

        // Skip waiting opens the VIP page tagged FromTimeout; close then hides the layout after a
        // fade, hence the 500 ms idle.
        view.findViewById<View>(R.id.timeout_skip_waiting).performClick()
        val vip = shadowOf(main).nextStartedActivity
        assertEquals(VipActivityVF.FromTimeout, vip.getStringExtra(VipActivityVF.FromWhere))
        view.findViewById<View>(R.id.timeout_close_iv).performClick()
        idle(500)
        assertEquals(View.GONE, layout.visibility)

        // Leaving while the layout fades out
        view.findViewById<View>(R.id.voice_record_btn).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle()
        assertEquals(View.VISIBLE, layout.visibility)
        // Back is pressed right after close, during the fade, and must still lead to the search
        // fragment.
        view.findViewById<View>(R.id.timeout_close_iv).performClick()
        view.findViewById<View>(R.id.back_iv).performClick()
        idle(500)
        assertEquals(R.id.search_fragment, navController(main).currentDestination!!.id)
    }
}
