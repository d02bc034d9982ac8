/*
 * Shows a subscription notice whose continue button opens the VIP screen, and which closes itself
 * on any resume once the user is VIP.
 */
package com.almefen.changer.ui

import android.os.Bundle
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.almefen.changer.R
import com.almefen.changer.manager.UsageData
import notchtools.geek.com.notchtools.core.NotchProperty
import notchtools.geek.com.notchtools.core.OnNotchCallBack

class SubscriptionNoticeActivityVF : VFBaseActivity() , OnNotchCallBack {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_subscription_notice)

        findViewById<AppCompatImageView>(R.id.back_iv).setOnClickListener {
            finish()
        }

        findViewById<RelativeLayout>(R.id.continue_btn).setOnClickListener {
            // This activity stays in the back stack, so coming back from the VIP screen runs
            // onResume below.
            VipActivityVF.goToActivity(this,false,VipActivityVF.FromUnlock)
        }
    }

    override fun onNotchPropertyCallback(notchProperty: NotchProperty?) {
        val param = findViewById<AppCompatImageView>(R.id.back_iv).layoutParams as ViewGroup.MarginLayoutParams
        // With no notch data, the back button's top margin is reset to 0.
        param.topMargin = notchProperty?.marginTop ?: 0
        findViewById<AppCompatImageView>(R.id.back_iv).layoutParams = param
    }

    override fun onResume() {
        super.onResume()
        // Once VIP is set, for example after returning from the VIP screen, the notice closes
        // itself.
        if(UsageData.INSTANCE.isVip()){
            finish()
        }
    }
}
