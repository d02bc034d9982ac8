/*
 * Stand-in for GPUVideo-android (see GPUCameraRecorder): collects the recorder's settings.
 */
package com.daasuu.gpuv.camerarecorder;

import android.app.Activity;
import android.opengl.GLSurfaceView;

public class GPUCameraRecorderBuilder {

    private CameraRecordListener listener;
    private int videoWidth = 720;
    private int videoHeight = 1280;
    private LensFacing lensFacing = LensFacing.FRONT;

    public GPUCameraRecorderBuilder(Activity activity, GLSurfaceView glSurfaceView) {
    }

    public GPUCameraRecorderBuilder cameraRecordListener(CameraRecordListener listener) {
        this.listener = listener;
        return this;
    }

    public GPUCameraRecorderBuilder videoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        return this;
    }

    public GPUCameraRecorderBuilder cameraSize(int width, int height) {
        return this;
    }

    public GPUCameraRecorderBuilder lensFacing(LensFacing lensFacing) {
        this.lensFacing = lensFacing;
        return this;
    }

    public GPUCameraRecorder build() {
        return new GPUCameraRecorder(listener, videoWidth, videoHeight, lensFacing);
    }
}
