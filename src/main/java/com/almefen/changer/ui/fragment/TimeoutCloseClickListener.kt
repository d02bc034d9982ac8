package com.almefen.changer.ui.fragment

import android.view.View

/**
 * Close on the timeout layout: hides it.
 */
class TimeoutCloseClickListener(private val runnable: ShowTimeOutLayoutRunnable) : View.OnClickListener {
    override fun onClick(v: View?) {
        runnable.fragment.hideTimeOutLayout()
    }
}
