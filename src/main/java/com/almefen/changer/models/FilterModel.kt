/*
 * Pairs a display name with a GlFilter as one Serializable value.
 */
package com.almefen.changer.models

import com.daasuu.gpuv.egl.filter.GlFilter
import java.io.Serializable

data class FilterModel(var name: String, var filter: GlFilter) : Serializable
