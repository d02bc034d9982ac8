/*
 * Hosts the main screen in notch-aware full-screen mode, starts the ads manager, opens the VIP
 * screen on top for non-VIP users and shares the notch top margin with other screens.
 */
package com.almefen.changer.ui

import android.os.Bundle
import com.almefen.changer.R
import com.almefen.changer.ads.AdsPlayManager
import com.almefen.changer.events.NotchStatusFreshEvent
import com.almefen.changer.manager.UsageData
import com.almefen.changer.utils.Constants
import notchtools.geek.com.notchtools.NotchTools
import notchtools.geek.com.notchtools.core.NotchProperty
import notchtools.geek.com.notchtools.core.OnNotchCallBack
import org.greenrobot.eventbus.EventBus

class MainActivityVF : VFBaseActivity(), OnNotchCallBack {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        NotchTools.getFullScreenTools().fullScreenUseStatusForActivityOnCreate(this,this)
        AdsPlayManager.getInstance().init(this)

        // Non-VIP users are sent to the VIP screen each time this activity is created, tagged as
        // coming from launch.
        if(!UsageData.INSTANCE.isVip()){
            VipActivityVF.goToActivity(this,true,VipActivityVF.FromLaunch)
        }
    }

    override fun onResume() {
        super.onResume()
        fullScreen(findViewById(R.id.base_layout))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {

        if (hasFocus) {
            // Full-screen mode is reapplied each time the window regains focus.
            NotchTools.getFullScreenTools().fullScreenUseStatusForOnWindowFocusChanged(this)
        }
        super.onWindowFocusChanged(hasFocus)
    }
    override fun onNotchPropertyCallback(notchProperty: NotchProperty?) {
        // The margin is stored in Constants for later reads and posted on EventBus so views
        // already shown can update.
        Constants.topMargin = notchProperty!!.marginTop
        val event = NotchStatusFreshEvent(notchProperty.marginTop)
        EventBus.getDefault().post(event)
    }
}
