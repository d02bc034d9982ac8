/*
 * End-to-end tests of the record flow. Before the class runs, espeak-ng and ffmpeg generate a
 * spoken clip, a silent clip and raw PCM of the same words under target/clips. The record helper
 * sets the camera.clip property to a clip, saves the VIP and first-recorded flags, opens the
 * record screen and presses and releases the button. Tests then idle until the share screen, a
 * toast, a dialog or a layout appears, and ffprobe checks that the result video has a video and an
 * audio stream. Some tests swap api.server.url for a failing or silent server and restore it in
 * finally.
 */
package com.almefen.changer

import android.view.View
import com.almefen.changer.ads.AdsPlayManager
import com.almefen.changer.manager.RecognitionHelper
import com.almefen.changer.manager.StreamRecognitionCallback
import com.almefen.changer.manager.UsageData
import com.almefen.changer.ui.MainActivityVF
import com.almefen.changer.ui.fragment.RecordFragmentVF
import com.almefen.changer.utils.Constants
import com.google.cloud.speech.v1.SpeechRecognitionAlternative
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class RecordFlowTest : AppTest() {

    companion object {
        /**
         * The path is relative to the working directory; the folder is created once when the
         * companion is initialised, and every test shares the clips made there.
         */
        private val dir = File("target/clips").apply { mkdirs() }
        val spoken = File(dir, "spoken.mp4")
        val silent = File(dir, "silent.mp4")
        val pcm = File(dir, "words.pcm")

        /**
         * Merges stderr into stdout and reads all of it before waitFor, so a chatty command cannot
         * stall on a full pipe, and its output becomes the assert message when the exit code is
         * not 0.
         */
        private fun run(vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes()
            assertEquals(String(output), 0, process.waitFor())
        }

        /**
         * Pairs a 320x240 blue picture at 25 fps with the given audio; -shortest stops at the end
         * of the audio, so the clip lasts as long as the sound.
         */
        private fun clip(wav: File, out: File) = run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
            "color=c=blue:s=320x240:r=25", "-i", wav.path, "-shortest", "-c:v", "mpeg4", "-c:a", "aac", out.path)

        @BeforeClass
        @JvmStatic
        fun makeClips() {
            val words = File(dir, "words.wav")
            run("espeak-ng", "-w", words.path, "hello world, this is a test of my new voice")
            clip(words, spoken)
            // Raw 16-bit little-endian mono at 16000 Hz, fed straight to the streaming recognizer;
            // at this rate the 3200-byte chunks used there hold 100 ms of audio each.
            run("ffmpeg", "-y", "-loglevel", "error", "-i", words.path, "-ar", "16000", "-ac", "1", "-f", "s16le", pcm.path)
            val quiet = File(dir, "quiet.wav")
            // Two seconds of silence give a clip that contains no words.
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
        // Deleting the old result makes sure reachesShare probes the video this recording
        // produces.
        File(Constants.resultVideoPath).delete()
        pressAndRelease(fragment.requireView().findViewById(R.id.voice_record_btn))
        return Pair(main, fragment)
    }

    private fun reachesShare(main: MainActivityVF) {
        // Reaching share is not enough: the result file must list a video stream first and an
        // audio stream second.
        idleUntil(90, 10) { navController(main).currentDestination!!.id == R.id.share_fragment }
        assertEquals(listOf("video", "audio"), streams(File(Constants.resultVideoPath)))
    }

    @Test
    fun vipWaitsBehindTheDialogAndGetsTheClipInTheNewVoice() {
        val (main, fragment) = record(spoken, true)
        // For a VIP user a waiting dialog shows during processing and is gone once share is
        // reached.
        idleUntil(30, 10) { ShadowDialog.getLatestDialog()?.isShowing == true }
        reachesShare(main)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The fragment's segment token list is empty once the flow has finished.
        assertTrue(fragment.sentencesModel!!.segmentTokenList.isEmpty())
    }

    @Test
    fun nonVipWithAReadyInterstitialReachesShareAfterItCloses() {
        val (next, fragment) = record(spoken, false, true)
        // The change-voice layout becoming visible marks the wait for the new voice. The
        // interstitial is used up along the way, so readiness ends false.
        idleUntil(30, 10) { fragment.requireView().findViewById<View>(R.id.change_voice_layout).visibility == View.VISIBLE }
        reachesShare(next)
        assertFalse(AdsPlayManager.getInstance().isInterstitialReady)
    }

    @Test
    fun silentClipGivesTheNoWordNotice() {
        val (main, fragment) = record(silent, true)
        val notice = main.getString(R.string.no_word_notice)
        // With no words the flow stays on the record screen, shows the no-word toast and resets
        // the voice text to the speak-English prompt.
        idleUntil(60, 10) { toastText() == notice }
        assertEquals(R.id.record_fragment, navController(main).currentDestination!!.id)
        assertEquals(main.getString(R.string.speak_english), fragment.requireView().findViewById<android.widget.TextView>(R.id.voice_text).text.toString())
    }

    @Test
    fun nonVipLeavingWhileTheLayoutFadesOutBeforeShareStaysOnTheMainPage() {
        val (main, _) = record(spoken, false, true)
        // Readiness turning false marks the ad as shown and closed.
        idleUntil(60, 10) { !AdsPlayManager.getInstance().isInterstitialReady }
        // The ad has closed: the layout fades out 500 ms later for 200 ms, and the user leaves
        // halfway through.
        android.os.Handler(main.mainLooper).postDelayed({ main.onBackPressed() }, 600)
        // The back press at 600 ms falls between the fade's start at 500 ms and its end at 700 ms;
        // idling a full second runs both the back press and any pending move to share, and the
        // user must end up on search.
        idle(1000)
        assertEquals(R.id.search_fragment, navController(main).currentDestination!!.id)
    }

    @Test
    fun nonVipWithoutAnAdWhenTheTimeoutIsDueGetsTheTimeoutLayoutInPlaceOfTheWait() {
        val (_, fragment) = record(spoken, false, true)
        // Readiness is cleared right after recording, so no ad is available when the timeout comes
        // due.
        AdsPlayManager.getInstance().setInterstitialReady(false)
        val view = fragment.requireView()
        idleUntil(60, 10) { view.findViewById<View>(R.id.timeout_layout).visibility == View.VISIBLE }
        // The extra 500 ms lets the change-voice layout finish hiding.
        idle(500)
        assertEquals(View.GONE, view.findViewById<View>(R.id.change_voice_layout).visibility)
    }

    @Test
    fun aTokenTheSpeechServiceRefusesGivesItsErrorAtOnce() {
        // A token the service never issued, with an expiry an hour ahead, is used as it is; the
        // service's refusal must show as a toast straight away and close the dialog.
        UsageData.INSTANCE.saveValue(UsageData.KEY_TOKEN, "not-issued")
        UsageData.INSTANCE.saveValue(UsageData.KEY_TOKEN_EXPIRATION_TIME, System.currentTimeMillis() + 3600000)
        record(spoken, true)
        idleUntil(30, 10) { toastText()?.contains("unknown token") == true }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun streamingWithoutAClientBuildsOneOnceTheTokenIsFetched() {
        var firstSend = false
        var transcript = ""
        var failure: String? = null
        var complete = false
        val callback = object : StreamRecognitionCallback {
            override fun onFirstSend() { firstSend = true }
            override fun onResponse(alternative: SpeechRecognitionAlternative) { transcript += alternative.transcript }
            override fun onError(error: String) { failure = error }
            override fun onComplete() { complete = true }
        }
        val helper = RecognitionHelper(RuntimeEnvironment.getApplication())
        helper.prepareStreamRecognition(callback)
        val audio = ByteBuffer.wrap(pcm.readBytes())
        // No client exists until the token is fetched, so the first chunk is offered again on each
        // idle round until onFirstSend reports that it went out.
        idleUntil { helper.sendStreamRecognition(audio, 3200, callback); firstSend }
        // Feeds the rest in 100 ms chunks; minOf shortens the last one to what remains, and the
        // loop ends only once the sends have used up the buffer.
        while (audio.hasRemaining()) {
            helper.sendStreamRecognition(audio, minOf(3200, audio.remaining()), callback)
            Thread.sleep(5)
        }
        // A short pause lets the last responses arrive before reset ends the stream, which should
        // end in onComplete or onError.
        Thread.sleep(200)
        helper.resetStreamRecognition(callback)
        idleUntil(30) { complete || failure != null }
        assertNull(failure)
        assertTrue(transcript.isNotBlank())
        helper.release()
    }

    @Test
    fun appServerDownGivesTheServiceError() {
        val url = System.getProperty("api.server.url")
        // Points the app server at a local port where requests are expected to fail; finally puts
        // the previous value back.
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
        // After a first clip reached the share screen and the user came back
        val (main, _) = record(spoken, true)
        reachesShare(main)
        // Going back up from share leaves a record fragment that has already finished one
        // recording.
        navController(main).navigateUp()
        idle()
        val fragment = currentFragment(main) as RecordFragmentVF
        // This server counts down asked when a request arrives and then holds it unanswered until
        // release opens, so only the client's own one-minute limit can end the wait.
        val silentServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        silentServer.createContext("/") { asked.countDown(); release.await(); it.close() }
        silentServer.start()
        val url = System.getProperty("api.server.url")
        System.setProperty("api.server.url", "http://127.0.0.1:${silentServer.address.port}")
        try {
            pressAndRelease(fragment.requireView().findViewById(R.id.voice_record_btn))
            // Waits until the dialog shows and the server holds the request, so the 61 seconds of
            // idling start with it pending.
            idleUntil(30, 10) { ShadowDialog.getLatestDialog()?.isShowing == true && asked.count == 0L }
            // 61000 ms of looper time goes past the one-minute limit, after which the bad-network
            // toast shows and the dialog closes.
            idle(61000)
            assertEquals(main.getString(R.string.bad_network), toastText())
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            System.setProperty("api.server.url", url)
            // Opening release before stop lets the handler thread return from await.
            release.countDown()
            silentServer.stop(0)
        }
    }
}
