/*
 * Fixes the working file paths under the app's external Movies directory; they are resolved once,
 * on first access to Constants. It also deletes the intermediate files and turns durations into
 * short labels. Any first access throws if that directory is unavailable.
 */
package com.almefen.changer.utils

import android.os.Environment
import com.almefen.changer.CustomApplication
import java.io.File

object Constants {

    /**
     * getExternalFilesDir returns null when shared storage is unavailable. The explicit throw then
     * makes the initialization of Constants fail.
     */
    private val parentPath =
        CustomApplication.context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)?.path
            ?: throw NullPointerException()
    var videoPath = parentPath + File.separator + "sourceVideo.mp4"
    var muteVideoPath = parentPath + File.separator + "muteVideo.mp4"
    var onlyAudioPath = parentPath + File.separator + "onlyAudioVideo.wav"
    var audioPath = parentPath + File.separator + "sourceAudio.wav"
    var blankVoicePath = parentPath + File.separator + "blankVoice.wav"
    var combinedAudioPath = parentPath + File.separator + "combinedAudioPath.wav"
    var resultVideoPath = parentPath + File.separator + "output.mp4"

    /**
     * resultVideoPath is left out of the deletes, so the finished output survives.
     */
    fun clearFiles() {
        File(videoPath).delete()
        File(audioPath).delete()
        File(blankVoicePath).delete()
        File(combinedAudioPath).delete()
        File(muteVideoPath).delete()
        File(onlyAudioPath).delete()
    }


    // Groups a duration in seconds into coarse labels
    fun parseTimeToString(seconds: Float): String {
        val value = seconds.toInt()
        // The fractional part is dropped first, so 15.7 becomes 15 and gives "10+", 75 gives
        // "60+", and 8 gives "8".
        return if (value in 11..19) {
            "10+"
        } else if (value in 20..29) {
            "20+"
        } else if (value in 30..59) {
            "30+"
        } else if (value > 60) {
            "60+"
        } else {
            value.toString()
        }
    }

    fun parse5TimeToString(seconds: Float): String {
        // Uses integer division after truncation, so 12.9 becomes 12, then 2, and returns "2".
        val value = seconds.toInt() / 5
        return value.toString()
    }

    var topMargin: Int = 0
}
