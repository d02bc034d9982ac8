/*
 * Holds a token string and its expire value as a serializable data class.
 */
package com.almefen.changer.models

import java.io.Serializable

data class TokenResult(var token:String,var expire:Long) : Serializable
