/*
 * Stand-in for GPUVideo-android's camera recorder, which no registry serves and which drives a
 * camera and a GL renderer that this machine lacks. Recording "films" the clip named by the
 * camera.clip setting: start reports the start, stop copies that clip to the output path and
 * reports the file ready (no clip: an error). Filters are only held.
 */
package com.daasuu.gpuv.camerarecorder;

import com.daasuu.gpuv.egl.filter.GlFilter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class GPUCameraRecorder {

    private final CameraRecordListener listener;
    private GlFilter filter;
    private String outputPath;

    GPUCameraRecorder(CameraRecordListener listener) {
        this.listener = listener;
    }

    public void start(String filePath) {
        outputPath = filePath;
        if (listener != null) listener.onRecordStart();
    }

    public void stop() {
        if (outputPath == null) return;
        String target = outputPath;
        outputPath = null;
        String clip = System.getProperty("camera.clip");
        try {
            if (clip == null || !new File(clip).isFile()) {
                throw new IllegalStateException("no camera clip: " + clip);
            }
            Files.copy(new File(clip).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
            return;
        }
        if (listener != null) {
            listener.onRecordComplete();
            listener.onVideoFileReady();
        }
    }

    public void release() {
        outputPath = null;
        if (listener != null) listener.onCameraThreadFinish();
    }

    public void setFilter(GlFilter filter) {
        this.filter = filter;
    }
}
