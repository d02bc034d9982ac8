package com.almefen.changer.ui.fragment

import android.view.View
import com.almefen.changer.ui.VipActivityVF

/**
 * Skip waiting on the timeout layout: offers the VIP page, which needs no wait.
 */
class TimeoutSkipClickListener(private val runnable: ShowTimeOutLayoutRunnable) : View.OnClickListener {
    override fun onClick(v: View?) {
        VipActivityVF.goToActivity(runnable.fragment.requireContext(), false, VipActivityVF.FromTimeout)
    }
}
