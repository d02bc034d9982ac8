/*
 * Collects timed text segments for one voice and renders them as an SSML document, with a speak
 * and voice wrapper around one prosody element per segment. clear resets every field so one
 * instance can be reused for a new take. The timing fields are only stored here; none of them
 * feeds into the SSML output.
 */
package com.almefen.changer.models

import android.util.Log
import java.io.Serializable
import java.util.ArrayList
import java.util.Locale

/**
 * Model to save sentence string which contains multiple words
 */

class SentencesModel(val voiceName: String, val deploymentId: String) : Serializable {

    var prepareStartTime: Long = 0 //用来记录玩家准备说话状态的起始时间
    var prepareDuration: Long = 0 //用来记录玩家准备说话状态时间长度
    var startTimestamp: Long = 0
    var lastRecordingTime: Long = 0
    val segmentTokenList: MutableList<SegmentToken> = ArrayList()

    fun clear() {
        prepareStartTime = 0
        prepareDuration = 0
        startTimestamp = 0
        segmentTokenList.clear()
        lastRecordingTime = 0
    }

    fun addSegment(token: SegmentToken) {
        segmentTokenList.add(token)
    }

    override fun toString(): String {
        val stringBuffer = StringBuffer().apply {
            append("<speak version='1.0' xml:lang='en-US'>")
            append(String.format("<voice xml:lang='en-US' name='%s'>", voiceName))
            // Locale.US keeps the millisecond numbers in ASCII digits whatever the device locale;
            // an empty list still yields the speak and voice wrapper with no prosody.
            segmentTokenList.forEachIndexed { index, segmentToken ->
                append(String.format(Locale.US, "<prosody duration='%dms'>", segmentToken.duration))
                // The text is escaped so that an ampersand or angle bracket stays text in the SSML.
                append(segmentToken.segmentString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                // A break goes inside every prosody except the last, so three segments give two
                // breaks, using the breakTime of the first and second, and the last segment's
                // breakTime is never written.
                if (index != segmentTokenList.size - 1) {
                    append(String.format(Locale.US, "<break time='%dms' />", segmentToken.breakTime))
                }
                append("</prosody>")
            }
            append("</voice>")
            append("</speak>")
        }
        // The whole SSML is logged at error level on every toString call.
        Log.e("SentencesModel", "SentencesModel $voiceName: $stringBuffer")
        return stringBuffer.toString()
    }
}
