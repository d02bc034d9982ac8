package com.almefen.changer

import android.view.View
import com.almefen.changer.ads.AdsPlayManager
import com.almefen.changer.manager.UsageData
import com.almefen.changer.ui.MainActivityVF
import com.almefen.changer.ui.fragment.RecordFragmentVF
import com.almefen.changer.utils.Constants
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class RecordFlowTest : AppTest() {

    companion object {
        private val dir = File("target/clips").apply { mkdirs() }
        val spoken = File(dir, "spoken.mp4")
        val silent = File(dir, "silent.mp4")

        private fun run(vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes()
            assertEquals(String(output), 0, process.waitFor())
        }

        private fun clip(wav: File, out: File) = run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
            "color=c=blue:s=320x240:r=25", "-i", wav.path, "-shortest", "-c:v", "mpeg4", "-c:a", "aac", out.path)

        @BeforeClass
        @JvmStatic
        fun makeClips() {
            val words = File(dir, "words.wav")
            run("espeak-ng", "-w", words.path, "hello world, this is a test of my new voice")
            clip(words, spoken)
            val quiet = File(dir, "quiet.wav")
            run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "anullsrc=r=16000:cl=mono", "-t", "2", quiet.path)
            clip(quiet, silent)
        }
    }

    private fun streams(video: File): List<String> {
        val process = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", video.path).start()
        return String(process.inputStream.readBytes()).lines().filter { it.isNotBlank() }
    }

    /** Opens the record screen, then presses the record button and releases it with [clip] filmed. */
    private fun record(clip: File, vip: Boolean, adReady: Boolean = false): Pair<MainActivityVF, RecordFragmentVF> {
        System.setProperty("camera.clip", clip.path)
        UsageData.INSTANCE.saveValue(UsageData.KEY_IS_VIP, vip)
        UsageData.INSTANCE.saveValue(UsageData.KEY_HAS_FIRST_RECORDED, true)
        grantPermissions()
        val main = openMain()
        AdsPlayManager.getInstance().setInterstitialReady(adReady)
        val fragment = openRecord(main) as RecordFragmentVF
        File(Constants.resultVideoPath).delete()
        pressAndRelease(fragment.requireView().findViewById(R.id.voice_record_btn))
        return Pair(main, fragment)
    }

    private fun reachesShare(main: MainActivityVF) {
        idleUntil(90, 10) { navController(main).currentDestination!!.id == R.id.share_fragment }
        assertEquals(listOf("video", "audio"), streams(File(Constants.resultVideoPath)))
    }

    @Test
    fun vipWaitsBehindTheDialogAndGetsTheClipInTheNewVoice() {
        val (main, fragment) = record(spoken, true)
        idleUntil(30, 10) { ShadowDialog.getLatestDialog()?.isShowing == true }
        reachesShare(main)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(fragment.sentencesModel!!.segmentTokenList.isEmpty())
    }

    @Test
    fun nonVipWithAReadyInterstitialReachesShareAfterItCloses() {
        val (next, fragment) = record(spoken, false, true)
        idleUntil(30, 10) { fragment.requireView().findViewById<View>(R.id.change_voice_layout).visibility == View.VISIBLE }
        reachesShare(next)
        assertFalse(AdsPlayManager.getInstance().isInterstitialReady)
    }

    @Test
    fun silentClipGivesTheNoWordNotice() {
        val (main, fragment) = record(silent, true)
        val notice = main.getString(R.string.no_word_notice)
        idleUntil(60, 10) { toastText() == notice }
        assertEquals(R.id.record_fragment, navController(main).currentDestination!!.id)
        assertEquals(main.getString(R.string.speak_english), fragment.requireView().findViewById<android.widget.TextView>(R.id.voice_text).text.toString())
    }

    @Test
    fun appServerDownGivesTheServiceError() {
        val url = System.getProperty("api.server.url")
        System.setProperty("api.server.url", "http://127.0.0.1:9")
        try {
            val (main, _) = record(spoken, true)
            val error = main.getString(R.string.service_error)
            idleUntil(60, 10) { toastText() == error }
        } finally {
            System.setProperty("api.server.url", url)
        }
    }

    @Test
    fun noAnswerWithinAMinuteGivesTheBadNetworkNotice() {
        val silentServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val release = CountDownLatch(1)
        silentServer.createContext("/") { release.await(); it.close() }
        silentServer.start()
        val url = System.getProperty("api.server.url")
        System.setProperty("api.server.url", "http://127.0.0.1:${silentServer.address.port}")
        try {
            val (main, _) = record(spoken, true)
            idleUntil(30, 10) { ShadowDialog.getLatestDialog()?.isShowing == true }
            idle(61000)
            assertEquals(main.getString(R.string.bad_network), toastText())
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            System.setProperty("api.server.url", url)
            release.countDown()
            silentServer.stop(0)
        }
    }
}
