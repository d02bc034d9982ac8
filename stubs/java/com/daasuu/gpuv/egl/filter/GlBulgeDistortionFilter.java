/*
 * Stand-in for GPUVideo-android's filter of this name (see GlFilter).
 */
package com.daasuu.gpuv.egl.filter;

public class GlBulgeDistortionFilter extends GlFilter {
}
