/*
 * Receives true or false once a token refresh or client setup has finished.
 */
package com.almefen.changer.manager

interface RefreshTokenCallback {
    fun onFinish(succeed: Boolean)
}
