/*
 * Holds a process-wide list of named GPU video filters, filled once on first access to Cache. It
 * also copies a finished video file into the shared media store. The list is public and mutable,
 * and its filter objects are created only once, so every caller shares the same list and the same
 * instances. save2Gallery inserts a new video row, opens it for writing, streams the source bytes
 * in 8 KB chunks, and deletes the row again if any step throws.
 */
package com.almefen.changer.utils

import android.content.ContentValues
import android.provider.MediaStore
import com.daasuu.gpuv.egl.filter.GlBulgeDistortionFilter
import com.daasuu.gpuv.egl.filter.GlCGAColorspaceFilter
import com.daasuu.gpuv.egl.filter.GlContrastFilter
import com.daasuu.gpuv.egl.filter.GlCrosshatchFilter
import com.daasuu.gpuv.egl.filter.GlFalseColorFilter
import com.daasuu.gpuv.egl.filter.GlGammaFilter
import com.daasuu.gpuv.egl.filter.GlGrayScaleFilter
import com.daasuu.gpuv.egl.filter.GlHalftoneFilter
import com.daasuu.gpuv.egl.filter.GlHueFilter
import com.daasuu.gpuv.egl.filter.GlMonochromeFilter
import com.daasuu.gpuv.egl.filter.GlPixelationFilter
import com.daasuu.gpuv.egl.filter.GlPosterizeFilter
import com.daasuu.gpuv.egl.filter.GlSwirlFilter
import com.daasuu.gpuv.egl.filter.GlToneFilter
import com.daasuu.gpuv.egl.filter.GlVignetteFilter
import com.daasuu.gpuv.egl.filter.GlWhiteBalanceFilter
import com.daasuu.gpuv.egl.filter.GlZoomBlurFilter
import com.almefen.changer.CustomApplication
import com.almefen.changer.models.FilterModel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object Cache {

    /**
     * Each entry pairs a display label with one filter object. Adding or removing entries changes
     * the list for every other reader.
     */
    var filterList : MutableList<FilterModel> = ArrayList()

    /**
     * Runs once, when Cache is first accessed, and adds 17 entries in the order written below.
     */
    init {
        filterList.apply {
            add(FilterModel("Bulge Distortion", GlBulgeDistortionFilter()))
            add(FilterModel("Swirl", GlSwirlFilter()))
            add(FilterModel("Crosshatch", GlCrosshatchFilter()))
            add(FilterModel("Pixel", GlPixelationFilter()))
            add(FilterModel("Posterize", GlPosterizeFilter()))
            add(FilterModel("Half Tone", GlHalftoneFilter()))
            add(FilterModel("Hue", GlHueFilter()))
            add(FilterModel("False Color", GlFalseColorFilter()))
            add(FilterModel("CGA Color Space", GlCGAColorspaceFilter()))
            add(FilterModel("White Balance", GlWhiteBalanceFilter()))
            add(FilterModel("Vignette", GlVignetteFilter()))
            add(FilterModel("Monochrome", GlMonochromeFilter()))
            add(FilterModel("Zoom Blur", GlZoomBlurFilter()))
            add(FilterModel("Contrast", GlContrastFilter()))
            add(FilterModel("Tone", GlToneFilter()))
            add(FilterModel("Gamma", GlGammaFilter()))
            add(FilterModel("Grayscale", GlGrayScaleFilter()))
        }

    }

    /**
     * Copies the file at sourcePath into a new MediaStore video entry; copy errors are printed,
     * not thrown, so callers get no failure signal, and the entry is removed again.
     */
    fun save2Gallery(sourcePath: String) {
        // The name is built from the millisecond clock, so separate calls normally get distinct
        // names. Two calls within the same millisecond would get the same name.
        val fileName = "output_${System.currentTimeMillis()}.mp4"
        val contentValues = ContentValues()
        contentValues.put(MediaStore.MediaColumns.TITLE, fileName)
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        // insert can return null, for example when the store refuses the row. In that case no
        // descriptor is opened, and the try block fails as described in the comment below.
        val uri = CustomApplication.context.contentResolver
            .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
        try {
            val descriptor =
                uri?.let { CustomApplication.context.contentResolver.openFileDescriptor(it, "w") }
            // If insert returned null the descriptor is null, this constructor throws, and the
            // catch below ends the copy with nothing written. use closes each one, also when the
            // copy throws.
            descriptor.use {
                FileOutputStream(descriptor?.fileDescriptor).use { fileOutputStream ->
                    FileInputStream(File(sourcePath)).use { fileInputStream ->
                        val buffer = ByteArray(8192)
                        // read returns -1 at end of stream, which ends the loop. For a 20000-byte
                        // file the chunks are 8192, 8192 and 3616 bytes, and the next read returns
                        // -1.
                        var read = fileInputStream.read(buffer)
                        while (read > 0) {
                            fileOutputStream.write(buffer, 0, read)
                            read = fileInputStream.read(buffer)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Deletes the row so that a half-written entry does not stay visible. When uri is null
            // there is nothing to delete.
            uri?.let { CustomApplication.context.contentResolver.delete(it, null, null) }
        }
        contentValues.clear()
    }

}
