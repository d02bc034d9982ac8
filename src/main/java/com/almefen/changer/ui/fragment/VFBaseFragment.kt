package com.almefen.changer.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.almefen.changer.events.NotchStatusFreshEvent
import com.almefen.changer.ui.VFBaseActivity
import com.almefen.changer.utils.Constants
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base of the full-screen fragments. The top margin that MainActivityVF learns from the notch is
 * applied when the view is made and again whenever it is posted.
 */
open class VFBaseFragment : Fragment() {

    open fun onNotchTopMarginChange(topMargin: Int) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        onNotchTopMarginChange(Constants.topMargin)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNotchStatusFresh(event: NotchStatusFreshEvent) {
        if (view != null) onNotchTopMarginChange(event.topMargin)
    }

    fun fullScreen(view: View) {
        (activity as? VFBaseActivity)?.fullScreen(view)
    }

    fun isActivityFinish(): Boolean = activity?.isFinishing ?: true
}
