/*
 * Holds one segment's text with its duration and following break, both written out in
 * milliseconds.
 */
package com.almefen.changer.models

import java.io.Serializable

data class SegmentToken(
        var duration: Long = 0,
        var breakTime: Long = 0,
        var segmentString: String = ""
) : Serializable
