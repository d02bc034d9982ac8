/*
 * Receives recognition events: the first buffer sent, the top alternative, error text, and
 * completion.
 */
package com.almefen.changer.manager

import com.google.cloud.speech.v1.SpeechRecognitionAlternative

interface StreamRecognitionCallback {
    fun onFirstSend()
    fun onResponse(alternative: SpeechRecognitionAlternative)
    fun onError(error: String)
    fun onComplete()
}
