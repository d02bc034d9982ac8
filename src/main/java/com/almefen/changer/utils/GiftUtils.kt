/*
 * Groups file and media helpers: reading and writing text files, reading assets, copying raw
 * resources, building hex and random strings, looking up avatar names in assets, and reading a
 * media file's duration. Most methods catch exceptions, print them, and fall back to null, false,
 * 0 or no action instead of throwing. The only shared state is avatarNames, a cached listing of
 * the assets avatars folder that isAssetsFile fills on demand.
 */
package com.almefen.changer.utils

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.text.TextUtils
import com.almefen.changer.CustomApplication
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Random
import org.apache.commons.io.IOUtils

object GiftUtils {

    /**
     * Millisecond spans: 60 * 1000 = 60000 per minute, 86400000 = 24 * 60 * 60 * 1000 per day, and
     * 604800000 = 7 days.
     */
    const val MINUTES = 60 * 1000
    const val DAY = 86400000
    const val WEEK = 604800000
    private var avatarNames: Array<String>? = null


    /**
     * Returns null for a null path or any read failure; the bytes are decoded with the platform
     * default charset.
     */
    fun getTextContent(path: String?): String? {
        if (path == null) return null
        val bytes = ByteArray(256)
        return try {
            FileInputStream(path).use { fis ->
                // The bytes are decoded once at the end, so no character is split between chunks.
                val data = ByteArrayOutputStream()
                while (true) {
                    val count = fis.read(bytes)
                    if (count <= 0) break
                    data.write(bytes, 0, count)
                }
                String(data.toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * A null name makes the !! throw, which the catch turns into a null return; closeQuietly
     * closes the stream in every case.
     */
    fun readAssetFile(fileName: String?): String? {
        var inputStream: InputStream? = null
        try {
            val assetManager = CustomApplication.context.assets
            inputStream = assetManager.open(fileName!!)
            return IOUtils.toString(inputStream, "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            closeQuietly(inputStream)
        }
        return null
    }

    private fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Replaces any existing file content with the UTF-8 bytes of content; failures are printed and
     * ignored.
     */
    fun saveTextContent(content: String, path: String?) {
        try {
            FileOutputStream(path).use {
                it.write(content.toByteArray())
                it.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun toHexString(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            // Masking with 0xFF turns signed bytes into 0..255, and single digits get a leading
            // zero, so byte -1 gives "ff" and byte 10 gives "0a", always two lowercase characters
            // per byte.
            val hex = Integer.toHexString(0xFF and b.toInt())
            if (hex.length == 1) {
                sb.append("0")
            }
            sb.append(hex)
        }
        return sb.toString()
    }


    fun isAssetsFile(avatarName: String?): Boolean {
        // The listing is kept once a non-empty result is stored; if listing fails or returns
        // nothing, it is retried on every call.
        if (avatarNames.isNullOrEmpty()) {
            val manager = CustomApplication.context.assets
            try {
                avatarNames = manager.list("avatars")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        val names = avatarNames
        if (names != null) {
            for (name in names) { // 遍历查找
                if (TextUtils.equals(name, avatarName)) {
                    return true
                }
            }
        }
        return false
    }

    fun getRandomString(length: Int): String {
        val builder = StringBuilder()
        val caseRandom = Random() //生成大小写的标志
        val letterRandom = Random()
        for (i in 0 until length) {
            when (caseRandom.nextInt(2)) {
                // 65..90 are the ASCII codes for A to Z and 97..122 for a to z; each character
                // picks its case with equal chance, and a length of zero or less gives an empty
                // string.
                0 -> builder.append((letterRandom.nextInt(26) + 65).toChar())
                1 -> builder.append((letterRandom.nextInt(26) + 97).toChar())
            }
        }
        return builder.toString()
    }

    //从raw资源文件中读取文件写入到其它路径
    fun copyFileFromRawToOthers(context: Context, id: Int, targetPath: String?) {
        val inputStream = context.resources.openRawResource(id)
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(targetPath)
            val buffer = ByteArray(1024)
            var length: Int
            // Copies in 1024-byte chunks until read returns 0 or -1, overwriting the target file.
            while (inputStream.read(buffer).also { length = it } > 0) {
                out.write(buffer, 0, length)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                inputStream.close()
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun getMp4Duration(path: String): Int {
        var duration = 0
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(path)
            // The metadata duration is in milliseconds; if this step throws, MediaPlayer is tried
            // instead.
            duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            // The loop body runs only once because both branches break; duration stays 0 if the
            // fallback also fails.
            while (true) {
                duration = try {
                    val file = File(path)
                    val mp = MediaPlayer()
                    try {
                        mp.setDataSource(file.path)
                        mp.prepare()
                        mp.getDuration()
                    } finally {
                        mp.release()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    break
                }
                break
            }
        } finally {
            mmr.release()
        }
        // LogE.log discards its message, so this line produces no output.
        LogE.log("getMp4Duration: $duration")
        return duration
    }
}
