package com.almefen.changer.manager

import com.almefen.changer.utils.LogE
import java.util.Locale

/**
 * The ffmpeg steps of the record flow. Each blocks until ffmpeg ends and tells whether it
 * succeeded; outputs are overwritten.
 */
object CmdTools {

    private fun ffmpeg(vararg args: String): Boolean {
        return try {
            val process = ProcessBuilder(listOf("ffmpeg", "-y", "-nostdin", "-loglevel", "error") + args)
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            val succeed = process.waitFor() == 0
            if (!succeed) LogE.log("ffmpeg failed: $output")
            succeed
        } catch (e: Exception) {
            LogE.log("ffmpeg failed: ${e.message}")
            false
        }
    }

    /** The video's sound as 16 kHz mono 16-bit WAV, what recognition is configured for. */
    fun onlyAudio(videoPath: String, wavPath: String): Boolean =
        ffmpeg("-i", videoPath, "-vn", "-ac", "1", "-ar", "16000", "-c:a", "pcm_s16le", wavPath)

    fun createEmptyVoice(seconds: Float, wavPath: String): Boolean =
        ffmpeg("-f", "lavfi", "-i", "anullsrc=r=16000:cl=mono", "-t", String.format(Locale.US, "%.3f", seconds),
            "-c:a", "pcm_s16le", wavPath)

    /** The second sound after the first, both brought to 16 kHz mono. */
    fun combinedVoice(firstPath: String, secondPath: String, outPath: String): Boolean =
        ffmpeg("-i", firstPath, "-i", secondPath, "-filter_complex",
            "[0:a]aresample=16000,aformat=sample_fmts=s16:channel_layouts=mono[a0];" +
                    "[1:a]aresample=16000,aformat=sample_fmts=s16:channel_layouts=mono[a1];" +
                    "[a0][a1]concat=n=2:v=0:a=1[out]",
            "-map", "[out]", "-c:a", "pcm_s16le", outPath)

    fun muteVideo(videoPath: String, outPath: String): Boolean =
        ffmpeg("-i", videoPath, "-an", "-c:v", "copy", outPath)

    fun muxAudioVideo(videoPath: String, audioPath: String, outPath: String): Boolean =
        ffmpeg("-i", videoPath, "-i", audioPath, "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-c:a", "aac", outPath)
}
