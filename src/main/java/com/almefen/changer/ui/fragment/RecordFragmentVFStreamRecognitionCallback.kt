/*
 * Connects streaming speech recognition to RecordFragmentVF. Each recognized alternative updates
 * the transcript text and appends a timed segment to the fragment's sentences model. Completion
 * runs voice changing and then one of two follow-up screens, and errors are logged and shown. UI
 * work goes through runOnUiThread. onComplete and onResponse do nothing once the activity is
 * finishing or waitingTimeOut is set.
 */
package com.almefen.changer.ui.fragment

import androidx.appcompat.widget.AppCompatTextView
import com.google.cloud.speech.v1.SpeechRecognitionAlternative
import com.almefen.changer.R
import com.almefen.changer.manager.StreamRecognitionCallback
import com.almefen.changer.models.SegmentToken
import com.almefen.changer.utils.EventLogger

class RecordFragmentVFStreamRecognitionCallback(private val fragment: RecordFragmentVF) : StreamRecognitionCallback {
    /**
     * Stores, as prepareDuration, the milliseconds between prepareStartTime and the first request
     * being sent.
     */
    override fun onFirstSend() {
        EventLogger.googleRecognitionRequest()
        fragment.sentencesModel?.prepareDuration =
            System.currentTimeMillis() - fragment.sentencesModel!!.prepareStartTime
    }

    override fun onComplete() {
        if (fragment.isActivityFinish() || fragment.waitingTimeOut) {
            return
        }
        // Both branches call changeVoice; only the callback differs: VIP or ad users get the
        // waiting dialog, others get the change-voice layout.
        fragment.requireActivity().runOnUiThread {
            if (fragment.isVipOrAdUser()) {
                fragment.changeVoice {
                    fragment.showWaitingDialog()
                }
            } else {
                fragment.changeVoice {
                    fragment.showChangeVoiceLayout()
                }
            }
        }
    }

    override fun onResponse(alternative: SpeechRecognitionAlternative) {

        if (fragment.isActivityFinish() || fragment.waitingTimeOut) {
            return
        }
        fragment.requireActivity().runOnUiThread {
            fragment.requireView().findViewById<AppCompatTextView>(R.id.voice_text).text = alternative.transcript

            fragment.sentencesModel?.apply {
                // Only the first and last word timings are used, so a segment spans from the first
                // word's start to the last word's end.
                val words = alternative.wordsList
                val start = words[0]
                val end = words[words.size - 1]
                // Word offsets converted to milliseconds
                val startTime = start.startTime.seconds * 1000 + start.startTime.nanos / 1000000
                // Example: seconds 2 and nanos 500,000,000 give 2,000 + 500 = 2,500 ms.
                val endTime = end.endTime.seconds * 1000 + end.endTime.nanos / 1000000

                // lastRecordingTime of 0 means no segment exists yet, so this start becomes
                // startTimestamp.
                if (lastRecordingTime == 0L) {
                    startTimestamp = startTime
                    addSegment(SegmentToken(endTime - startTime, 0L, alternative.transcript))
                    lastRecordingTime = endTime
                } else {
                    // A gap is stored on the previous segment: if it ended at 2,500 and this one
                    // starts at 3,100, its breakTime becomes 600. The new segment keeps 0 until
                    // the next result arrives.
                    val breakTime = startTime - lastRecordingTime
                    segmentTokenList.last().breakTime = breakTime
                    addSegment(SegmentToken(endTime - startTime, 0L, alternative.transcript))
                    lastRecordingTime = endTime
                }
            }
        }
    }

    override fun onError(error: String) {
        if (fragment.isActivityFinish()) {
            return
        }
        EventLogger.googleRecognitionRequestFailure(error)
        fragment.showErrorMessage(error, "google error: $error")
    }
}
