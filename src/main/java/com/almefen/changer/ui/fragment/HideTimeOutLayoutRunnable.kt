package com.almefen.changer.ui.fragment

import android.animation.Animator
import android.view.View
import android.widget.RelativeLayout
import com.almefen.changer.R

class HideTimeOutLayoutRunnable(
    private val fragment: RecordFragmentVF
) : Runnable {
    override fun run() {
        // Does nothing when the layout is already gone, so repeated calls don't restart the fade.
        if (fragment.requireView().findViewById<RelativeLayout>(R.id.timeout_layout).visibility == View.GONE) {
            return
        }
        fragment.requireView().findViewById<RelativeLayout>(R.id.timeout_layout).animate()
            .alpha(0f)
            .setDuration(200)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                // GONE is applied only when the 200 ms fade completes; if cancelled, the layout
                // stays at its current alpha. The view is gone if the screen was left during it.
                override fun onAnimationEnd(animation: Animator) {
                    fragment.view?.findViewById<RelativeLayout>(R.id.timeout_layout)?.visibility =
                        View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {

                }
            }).start()
    }
}
