/*
 * Stand-in for GPUVideo-android's GL filters (see GPUCameraRecorder): no renderer runs here, so a
 * filter holds no shader work; the subclasses in this folder only name the effects.
 */
package com.daasuu.gpuv.egl.filter;

public class GlFilter {
}
