/*
 * Wraps the fragment's recognitionByGoogleWithAudio call so it can be run as a Runnable.
 */
package com.almefen.changer.ui.fragment

class RecognitionRunnable(private val fragment: RecordFragmentVF) : Runnable {
    override fun run() {
        fragment.recognitionByGoogleWithAudio()
    }
}
