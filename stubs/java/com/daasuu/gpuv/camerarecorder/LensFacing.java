/*
 * Stand-in for GPUVideo-android (see GPUCameraRecorder): which camera records.
 */
package com.daasuu.gpuv.camerarecorder;

public enum LensFacing {
    FRONT,
    BACK
}
