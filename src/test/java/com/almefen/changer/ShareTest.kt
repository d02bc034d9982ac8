/*
 * Robolectric tests of the share screen after recording. Each test stores true under KEY_IS_VIP
 * and grants permissions. It writes a made-up clip to the result video path, opens the main and
 * record screens, then navigates to share with a RecordSize. The tests cover the player and its
 * replay button, saving into a gallery content provider, the share chooser, and the two-step back
 * button.
 */
package com.almefen.changer

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import com.almefen.changer.manager.UsageData
import com.almefen.changer.ui.MainActivityVF
import com.almefen.changer.ui.fragment.RecordFragmentVFDirections
import com.almefen.changer.ui.fragment.RecordSize
import com.almefen.changer.ui.fragment.ShareFragmentVF
import com.almefen.changer.utils.Constants
import com.blankj.utilcode.util.ScreenUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import standin.GalleryProvider
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ShareTest : AppTest() {

    /**
     * A getter rather than a stored value, so the File is rebuilt from Constants.resultVideoPath
     * at each use.
     */
    private val video get() = File(Constants.resultVideoPath)

    /** Follows the record screen's action to share with a made-up video. */
    private fun openShare(size: RecordSize): Pair<MainActivityVF, View> {
        // Saved before openMain, so anything the activities read while starting already sees the
        // value true.
        UsageData.INSTANCE.saveValue(UsageData.KEY_IS_VIP, true)
        grantPermissions()
        // The seed 7 gives the same 20000 bytes on every run; saveCopiesTheVideoIntoTheGallery
        // compares these bytes with the saved copy.
        video.writeBytes(Random(7).nextBytes(20000))
        val main = openMain()
        openRecord(main)
        // Skips recording: the same navigation action carries the clip path and the size to the
        // share screen.
        navController(main).navigate(RecordFragmentVFDirections.actionRecordToShare(video.path, size))
        idle()
        // The cast throws if navigation landed anywhere but the share fragment.
        val fragment = currentFragment(main) as ShareFragmentVF
        return Pair(main, fragment.requireView())
    }

    @Test
    fun playsTheVideoAtTheRecordedSizeAndReplays() {
        // With RATIO_1_1, the player is expected to be as wide as the screen and exactly as tall
        // as it is wide.
        val (_, view) = openShare(RecordSize.RATIO_1_1)
        val player = view.findViewById<VideoView>(R.id.videoPlayer)
        assertEquals(video.path, shadowOf(player).videoURIString)
        // START means the fragment called start() on the player after setting its URI.
        assertEquals(ShadowVideoView.START, shadowOf(player).currentVideoState)
        val params = player.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(ScreenUtils.getScreenWidth(), params.width)
        assertEquals(params.width, params.height)

        // Fakes the end of playback by calling the fragment's own listener, with null for the
        // player it would normally get.
        shadowOf(player).onCompletionListener.onCompletion(null)
        val replay = view.findViewById<View>(R.id.player_iv)
        assertEquals(View.VISIBLE, replay.visibility)
        replay.performClick()
        assertEquals(View.GONE, replay.visibility)
    }

    @Test
    fun saveCopiesTheVideoIntoTheGallery() {
        // Registers GalleryProvider under the authority "media", so the app's gallery insert
        // reaches it instead of a real media store.
        Robolectric.setupContentProvider(GalleryProvider::class.java, "media")
        val (main, view) = openShare(RecordSize.RATIO_FULL)
        // Counted before the click, so the check below counts only the entry this save adds.
        val before = GalleryProvider.entries.size
        view.findViewById<View>(R.id.save_iv).performClick()
        idle()
        assertEquals(before + 1, GalleryProvider.entries.size)
        assertTrue(video.readBytes().contentEquals(GalleryProvider.entries.last().readBytes()))
        assertEquals(main.getString(R.string.saved), toastText())
    }

    @Test
    fun moreSharesTheVideoThroughTheFileProvider() {
        val (main, view) = openShare(RecordSize.RATIO_3_4)
        view.findViewById<View>(R.id.more_iv).performClick()
        // Takes the next intent the activity started, which the click should have produced.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // A content URI under the app's FileProvider authority is expected, not a raw file path.
        assertEquals("content", uri.scheme)
        assertEquals("com.almefen.changer.fileProvider", uri.authority)
        assertTrue(uri.path!!.endsWith("/output.mp4"))
    }

    @Test
    fun firstBackAsksForAReviewAndTheSecondGoesBack() {
        val (main, view) = openShare(RecordSize.RATIO_FULL)
        view.findViewById<View>(R.id.back_iv).performClick()
        idle()
        // The first back press stores true under KEY_RATE_US and leaves the user on the share
        // screen.
        assertTrue(UsageData.INSTANCE.getBoolValue(UsageData.KEY_RATE_US))
        assertEquals(R.id.share_fragment, navController(main).currentDestination!!.id)
        view.findViewById<View>(R.id.back_iv).performClick()
        idle()
        // The second press pops back to the record screen that navigated here.
        assertEquals(R.id.record_fragment, navController(main).currentDestination!!.id)
    }
}
