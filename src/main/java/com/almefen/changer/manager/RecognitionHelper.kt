/*
 * Turns 16 kHz LINEAR16 en-US audio into Cloud Speech transcripts, either from a whole file in one
 * request or from live buffers over a streaming call. Both paths share one SpeechClient, which is
 * built from an access token cached in UsageData. refreshToken fetches and stores a new token on a
 * background thread when the cached one is missing or close to expiry, and initSpeechClient then
 * builds the client on the UI thread. For streaming, prepareStreamRecognition opens the call,
 * sendStreamRecognition pushes buffers and attaches the config only to the first one, and
 * resetStreamRecognition closes the call and re-arms that first-request flag. Results reach a
 * StreamRecognitionCallback as the top alternative of the first result.
 */
package com.almefen.changer.manager

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.api.gax.core.CredentialsProvider
import com.google.api.gax.rpc.ClientStream
import com.google.api.gax.rpc.ResponseObserver
import com.google.api.gax.rpc.StreamController
import com.google.auth.oauth2.AccessToken
import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.speech.v1.RecognitionAudio
import com.google.cloud.speech.v1.RecognitionConfig
import com.google.cloud.speech.v1.SpeechClient
import com.google.cloud.speech.v1.SpeechSettings
import com.google.cloud.speech.v1.StreamingRecognitionConfig
import com.google.cloud.speech.v1.StreamingRecognizeRequest
import com.google.cloud.speech.v1.StreamingRecognizeResponse
import com.google.protobuf.ByteString
import com.almefen.changer.CustomApplication
import com.almefen.changer.R
import com.almefen.changer.models.TokenResult
import com.almefen.changer.utils.GiftUtils
import com.almefen.changer.utils.LogE
import org.apache.commons.io.FileUtils
import java.io.File
import java.nio.ByteBuffer
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps at most one open stream at a time. Callbacks can arrive on the file executor, a token
 * thread, the UI thread or client library threads.
 */
class RecognitionHelper(context: Context) {
    /**
     * Null until initSpeechClient assigns it; startRecognition and prepareStreamRecognition check
     * it to decide whether the client must be set up first.
     */
    private var mSpeechClient: SpeechClient? = null
    /**
     * Send side of the current streaming call, or null when none is open; initStreamRecognition
     * sets it and resetStreamRecognition clears it.
     */
    private var speechRequestStream: ClientStream<StreamingRecognizeRequest>? = null

    /**
     * Sent only in the first request of each stream. Interim results are off, so only final
     * results come back, and single utterance is off, so a pause in speech does not end
     * recognition.
     */
    private val streamingConfig: StreamingRecognitionConfig
    /**
     * Used for one-shot file requests, with the same language, encoding and 16000 Hz rate as the
     * stream.
     */
    private var normalConfig: RecognitionConfig
    /**
     * True means the next buffer opens a new stream and must carry streamingConfig; getAndSet
     * tests and clears the flag in one atomic step.
     */
    private val isFirstRequest = AtomicBoolean(true)
    private val normalExecutor = Executors.newSingleThreadExecutor()

    init {
        // Only VIP users get a client built up front, once they hold a token; otherwise
        // mSpeechClient stays null until initSpeech succeeds.
        if (UsageData.INSTANCE.isVip()) refreshToken(object : RefreshTokenCallback {
            override fun onFinish(succeed: Boolean) {
                if (succeed) initSpeechClient { }
            }
        })
        streamingConfig = StreamingRecognitionConfig.newBuilder()
            .setConfig(
                RecognitionConfig.newBuilder()
                    .setLanguageCode("en-US")
                    .setEnableWordTimeOffsets(true)
                    .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                    .setSampleRateHertz(16000)
                    .build()
            )
            .setInterimResults(false)
            .setSingleUtterance(false)
            .build()
        normalConfig =
            RecognitionConfig.newBuilder()
                .setLanguageCode("en-US")
                .setEnableWordTimeOffsets(true)
                .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                .setSampleRateHertz(16000)
                .build()
    }

    /**
     * Does not build a client itself, so callers must first run initSpeech (or hold a VIP client).
     * With no client it fails at once on the calling thread.
     */
    fun startRecognition(filepath: String, callback: StreamRecognitionCallback) {
        if (mSpeechClient == null) {
            callback.onError("SpeechClient init error")
            return
        }
        // The single-thread executor runs file requests one at a time; recognize blocks until the
        // server answers. A failed read or request reaches the callback as onError.
        normalExecutor.execute {
            try {
                val file = File(filepath)
                if (file.exists()) {
                    // The whole file is read into memory and sent inline as the request content.
                    val audioBytes = ByteString.copyFrom(FileUtils.readFileToByteArray(file))
                    val audio = RecognitionAudio.newBuilder()
                        .setContent(audioBytes)
                        .build()
                    val response = mSpeechClient!!.recognize(normalConfig, audio)
                    LogE.log(response.toString())
                    val results = response.resultsList
                    // Only the top alternative of the first result is reported. When no speech is
                    // found there is no onResponse, but onComplete still follows.
                    if (results.size > 0) {
                        val alternative = results[0].alternativesList[0]
                        callback.onResponse(alternative)
                    }
                    callback.onComplete()
                } else
                    callback.onError(CustomApplication.context.getString(R.string.source_file_error))
            } catch (e: Exception) {
                callback.onError(e.localizedMessage ?: e.toString())
            }
        }
    }


    /**
     * With no client, the token is fetched and the client built first, so the stream opens later
     * on the UI thread. With a client, it opens right away on the caller's thread.
     */
    fun prepareStreamRecognition(callback: StreamRecognitionCallback) {
        if (mSpeechClient == null)
            refreshToken(object : RefreshTokenCallback {
                override fun onFinish(succeed: Boolean) {
                    if (!succeed) {
                        callback.onError("SpeechClient init error")
                        return
                    }
                    // A null callback closes any previous stream without sending the no-word
                    // notice. The stream opens once the client is built with the new token.
                    initSpeechClient {
                        resetStreamRecognition(null)
                        initStreamRecognition(callback)
                    }
                }
            })
        else {
            // Closes any earlier stream so that only one is open at a time.
            resetStreamRecognition(null)
            initStreamRecognition(callback)
        }
    }

    /**
     * splitCall opens the bidirectional call and returns its send side, while responses go to the
     * observer below. Both callers make sure mSpeechClient is set before calling this.
     */
    private fun initStreamRecognition(callback: StreamRecognitionCallback) {
        speechRequestStream = mSpeechClient!!
            .streamingRecognizeCallable()
            .splitCall(object : ResponseObserver<StreamingRecognizeResponse?> {
                // Called once the server ends the stream, for example after closeSend in
                // resetStreamRecognition.
                override fun onComplete() {
                    LogE.log("speechRequestStream onComplete")
                    callback.onComplete()
                }

                override fun onResponse(response: StreamingRecognizeResponse?) {
                    if (response != null) {
                        val results = response.resultsList
                        // Responses with no results are only logged.
                        if (results.size > 0) {
                            val alternative = results[0].alternativesList[0]
                            callback.onResponse(alternative)
                        }
                        LogE.log(response.toString())
                    }
                }

                // Stream errors are logged, shown as a toast and passed to the callback's onError.
                override fun onError(t: Throwable?) {
                    if (t != null) {
                        Log.e("devtag", "speechRequestStream onError:" + t.localizedMessage)
                        ToastUtils.showShort(t.localizedMessage)
                        callback.onError(t.localizedMessage ?: t.toString())
                    }
                }

                override fun onStart(controller: StreamController?) {
                    LogE.log("speechRequestStream onStart")
                }
            })
    }

    /**
     * Copies readBytes bytes from buf starting at its current position. Buffers are dropped
     * without notice when no stream is open or the stream is not ready to send.
     */
    fun sendStreamRecognition(
        buf: ByteBuffer,
        readBytes: Int,
        callback: StreamRecognitionCallback
    ) {
        if (speechRequestStream != null && speechRequestStream!!.isSendReady) {
            val audioContent =
                ByteString.copyFrom(buf, readBytes)
            val request =
                StreamingRecognizeRequest.newBuilder().setAudioContent(audioContent)
            // The streaming API expects the config in the first message only. Example: the first
            // buffer after a prepare finds the flag true, fires onFirstSend, attaches
            // streamingConfig and clears the flag; later buffers carry audio alone.
            if (isFirstRequest.getAndSet(false)) {
                callback.onFirstSend()
                Log.e("devtag", "GPUCameraRecorder onAudioRateBuffer isFirstRequest")
                request.streamingConfig = streamingConfig
            }
            speechRequestStream!!.send(request.build())
        }
    }


    /**
     * Stops the client and the worker thread that handles file requests.
     */
    fun release() {
        mSpeechClient?.shutdown()
        normalExecutor.shutdown()
    }

    /**
     * If a stream is open and ready, closeSend ends the audio so the server can return its final
     * results and complete. Otherwise a non-null callback gets the no-word notice. In both cases
     * the stream is dropped and the flag is re-armed, so the next stream sends its config again.
     */
    fun resetStreamRecognition(callback: StreamRecognitionCallback?) {
        if (speechRequestStream != null && speechRequestStream!!.isSendReady) {
            speechRequestStream?.closeSend()
        } else {
            if (callback != null) {
                callback.onError(CustomApplication.context.getString(R.string.no_word_notice))
            }
        }
        speechRequestStream = null
        isFirstRequest.set(true)
    }

    /**
     * Reports true at once when a client exists. Otherwise it refreshes the token and reports true
     * only after the client has been built on the UI thread. A failed refresh reports false.
     */
    fun initSpeech(
        callback: RefreshTokenCallback
    ) {
        if (mSpeechClient != null) {
            callback.onFinish(true)
            return
        }
        refreshToken(object : RefreshTokenCallback {
            override fun onFinish(succeed: Boolean) {
                if (!succeed) {
                    callback.onFinish(false)
                    return
                }
                initSpeechClient { callback.onFinish(true) }
            }
        })
    }

    /**
     * Builds the client from the stored token and expiry time; endFun runs on the UI thread after
     * mSpeechClient is assigned.
     */
    private fun initSpeechClient(endFun: () -> Unit) {
        ThreadUtils.runOnUiThread {
            val clientToken: String = UsageData.INSTANCE.getClientToken()
            val clientTokenExpirationTime: Long = UsageData.INSTANCE.getClientTokenExpirationTime()
            val token = AccessToken(clientToken, Date(clientTokenExpirationTime))
            mSpeechClient =
                SpeechClient.create(
                    SpeechSettings
                        .newBuilder()
                        .apply { System.getProperty("speech.endpoint")?.let { setEndpoint(it) } }
                        .setCredentialsProvider(object : CredentialsProvider {
                            // Wraps the stored access token with the cloud-platform scope.
                            override fun getCredentials(): GoogleCredentials {
                                return GoogleCredentials(token)
                                    .createScoped(listOf("https://www.googleapis.com/auth/cloud-platform"))
                            }
                        })
                        .build()
                )
            endFun()
        }
    }


    companion object {
        /**
         * Starts a new thread on every call, so the callback always runs off the caller's thread.
         * A stored expiry of 0 fails the cache check and forces a fetch.
         */
        fun refreshToken(callback: RefreshTokenCallback?) {
            Thread {
                val expirationTime =
                    UsageData.INSTANCE.getClientTokenExpirationTime()
                // Keep the cached token while it is valid for more than ten more minutes
                if (expirationTime > 0 && System.currentTimeMillis() < expirationTime - 10 * GiftUtils.MINUTES) {
                    if (callback != null) {
                        callback.onFinish(true)
                    }
                    return@Thread
                }
                val token = RequestHelper.getToken()
                // An empty response reports false and leaves the stored token unchanged.
                if (TextUtils.isEmpty(token)) {
                    if (callback != null) {
                        callback.onFinish(false)
                    }
                    return@Thread
                }
                // Parses the response, stores the new token and its expiry, then reports success.
                val result = GsonUtils.fromJson(
                    token,
                    TokenResult::class.java
                )
                UsageData.INSTANCE.saveValue(UsageData.KEY_TOKEN, result.token)
                UsageData.INSTANCE.saveValue(UsageData.KEY_TOKEN_EXPIRATION_TIME, result.expire)
                LogE.log("token refreshed")
                if (callback != null) {
                    callback.onFinish(true)
                }
            }.start()
        }
    }
}
