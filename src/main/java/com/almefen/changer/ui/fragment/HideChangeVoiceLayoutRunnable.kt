/*
 * Fades the change-voice layout out over 200 ms, then hands control to the animationEnd callback.
 * A layout that is already GONE is left alone, and the callback is not run. Once the fade starts,
 * every pending callback on the fragment's handler is dropped and waitingTimeOut is cleared.
 */
package com.almefen.changer.ui.fragment

import android.animation.Animator
import android.view.View
import android.widget.RelativeLayout
import com.almefen.changer.R

class HideChangeVoiceLayoutRunnable(
    private val fragment: RecordFragmentVF,
    private val animationEnd: () -> Unit
) : Runnable {
    override fun run() {
        if (fragment.requireView().findViewById<RelativeLayout>(R.id.change_voice_layout).visibility == View.GONE) {
            return
        }
        fragment.requireView().findViewById<RelativeLayout>(R.id.change_voice_layout).animate()
            .alpha(0f)
            .setDuration(200)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                // GONE and the callback come only after the 200 ms fade completes; a cancelled
                // fade, or a screen left during it, runs neither.
                override fun onAnimationEnd(animation: Animator) {
                    val view = fragment.view ?: return
                    view.findViewById<RelativeLayout>(R.id.change_voice_layout).visibility =
                        View.GONE
                    animationEnd.invoke()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            }).start()
        // A null token removes every callback and message on the fragment's handler, so runnables
        // queued there, such as a pending timeout, no longer fire.
        fragment.handler.removeCallbacksAndMessages(null)
        fragment.waitingTimeOut = false
    }
}
