package com.almefen.changer.utils

import android.view.View

/**
 * The descendant with this id, or null when there is none.
 */
fun <T : View> View.child(id: Int): T? = findViewById(id)
