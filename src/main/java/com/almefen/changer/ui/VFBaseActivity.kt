/*
 * Gives every subclass a way to put a screen into sticky immersive full screen.
 */
package com.almefen.changer.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's activities: every screen runs full screen.
 */
open class VFBaseActivity : AppCompatActivity() {

    /**
     * Applied to the given view's flags: the status and navigation bars hide, content is laid out
     * under them, and a swipe shows them only briefly. Subclasses call it again on resume.
     */
    fun fullScreen(view: View) {
        view.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
}
