package com.almefen.changer.utils

/**
 * Every message is dropped. Callers still pay for building the string.
 */
object LogE {
    @Suppress("SameParameterValue")
    fun log(msg: String) {
        // Logging is disabled; messages are dropped.
    }
}
