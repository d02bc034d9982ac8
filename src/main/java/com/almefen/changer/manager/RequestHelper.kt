package com.almefen.changer.manager

import com.almefen.changer.models.ApiRequestModel
import com.almefen.changer.models.SentencesModel
import com.almefen.changer.models.TokenRequestModel
import com.almefen.changer.utils.Constants
import com.almefen.changer.utils.EventLogger
import com.google.gson.Gson
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking calls to the app's own server; callers run them off the main thread.
 */
object RequestHelper {

    private const val API_SERVER_URL = "https://api.voiceserver.example"

    /**
     * Posts the JSON body to the app's server (the api.server.url setting) and returns the answer.
     */
    @Throws(IOException::class)
    fun post(body: String): ByteArray {
        val connection = URL(System.getProperty("api.server.url", API_SERVER_URL)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            return connection.inputStream.use { IOUtils.toByteArray(it) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The token answer as JSON ({"token","expire"}), or null when the server can't be had.
     */
    fun getToken(): String? {
        EventLogger.tokenRequest()
        return try {
            String(post(Gson().toJson(TokenRequestModel())))
        } catch (e: Exception) {
            EventLogger.tokenRequestFailure(e.message ?: "unknown")
            null
        }
    }

    /**
     * Has the server speak the model's SSML in its voice and writes the audio to audioPath.
     */
    fun changeVoice(sentencesModel: SentencesModel): Boolean {
        EventLogger.voiceRequest()
        return try {
            val audio = post(Gson().toJson(ApiRequestModel(sentencesModel.toString(), sentencesModel.voiceName)))
            FileUtils.writeByteArrayToFile(File(Constants.audioPath), audio)
            true
        } catch (e: Exception) {
            EventLogger.voiceRequestFailure(e.message ?: "unknown")
            false
        }
    }
}
