/*
 * Stand-in for GPUVideo-android (see GPUCameraRecorder): what the recorder reports.
 */
package com.daasuu.gpuv.camerarecorder;

public interface CameraRecordListener {

    void onGetFlashSupport(boolean flashSupport);

    void onRecordComplete();

    void onRecordStart();

    void onError(Exception exception);

    void onCameraThreadFinish();

    void onVideoFileReady();
}
