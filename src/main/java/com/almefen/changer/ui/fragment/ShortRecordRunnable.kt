/*
 * Shows the short_time toast, puts the speak_english prompt back in voice_text, and clears the
 * fragment's sentences model and files.
 */
package com.almefen.changer.ui.fragment

import androidx.appcompat.widget.AppCompatTextView
import com.blankj.utilcode.util.ToastUtils
import com.almefen.changer.R

class ShortRecordRunnable(private val fragment: RecordFragmentVF) : Runnable {
    override fun run() {
        ToastUtils.showShort(fragment.getString(R.string.short_time))
        fragment.requireView().findViewById<AppCompatTextView>(R.id.voice_text).text =
            fragment.getString(R.string.speak_english)
        // This is skipped when sentencesModel is null.
        fragment.sentencesModel?.clear()
        fragment.clearFiles()
    }
}
