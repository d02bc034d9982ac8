/*
 * Shows the launch screen while it fetches remote config and, when the stored purchase window or
 * the free trial has run out, re-checks Google Play purchases before opening the main screen. Two
 * paths race to leave. One is a handler that ticks every interval. The other is the config and
 * billing callbacks, which end in checkUserStatusAndgoNext. Leaving needs more than minCount
 * ticks, finishInit set by the callbacks and a stored user status, though after 50 ticks the
 * handler leaves anyway. goNext clears pending ticks and finishes, and isFinishing checks stop
 * late callbacks from acting.
 */
package com.almefen.changer.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.renmera.iap.util.IabHelper
import com.renmera.iap.util.IabResult
import com.renmera.iap.util.Inventory
import com.almefen.changer.R
import com.almefen.changer.giftboss.GiftbossManager
import com.almefen.changer.manager.UsageData
import com.almefen.changer.utils.Constants
import com.almefen.changer.utils.EventLogger
import notchtools.geek.com.notchtools.NotchTools
import notchtools.geek.com.notchtools.core.NotchProperty
import notchtools.geek.com.notchtools.core.OnNotchCallBack
import java.util.concurrent.TimeUnit

class LaunchActivityVF : VFBaseActivity(), OnNotchCallBack{

    /**
     * Counts handler ticks. With interval 600 ms and minCount 2, the earliest exit is the third
     * tick, about 1.8 s after onCreate, and the forced exit is the tick that finds 50, about 30.6
     * s in.
     */
    private var waitingProgress = 0
    private var interval:Long = 600
    private var minCount = 2
    private var getConfig = false
    /**
     * Set once the config and billing chain has finished, whatever its outcome.
     */
    private var finishInit = false
    private var beginTime : Long = 0

    private var handler =
        Handler(Handler.Callback {
            if (isFinishing) {
                return@Callback true
            }

            // Forced exit, so a stalled config fetch or billing query cannot hold the screen open
            // past 50 ticks.
            if (waitingProgress >= 50) {
                goNext()
            } else {
                ++waitingProgress
                if (waitingProgress > minCount && finishInit && UsageData.INSTANCE.hasUserStatus) {
                    goNext()
                } else {
                    // Reschedules itself, so the chain only stops at goNext or when the activity
                    // is finishing.
                    it.target.sendEmptyMessageDelayed(0, interval)
                }
            }
            return@Callback true
        })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        beginTime = System.currentTimeMillis()
        setContentView(R.layout.activity_launch)
        NotchTools.getFullScreenTools().fullScreenUseStatusForActivityOnCreate(this,this)

        UsageData.INSTANCE.saveValue(UsageData.KEY_LAUNCH_TIME, System.currentTimeMillis())

        // The tick timer starts before the config fetch, so the timeout counts from creation.
        handler.sendEmptyMessageDelayed(0, interval)
        fetchConfig()
    }

    override fun onResume() {
        super.onResume()
        fullScreen(findViewById(R.id.base_layout))
    }

    override fun onNotchPropertyCallback(notchProperty: NotchProperty?) {

    }

    private fun fetchConfig() {
        GiftbossManager.getInstance().fetchConfig(object : GiftbossManager.Completion {
            override fun onResult(result: Boolean?) {
                if (isFinishing) {
                    return
                }
                // The result value is ignored, and success or failure both move on to the VIP
                // check.
                getConfig = true
                checkVip()
            }
        })
    }


    private fun checkVip() {
        // Precedence groups this as (expiry set and passed) or freeTrialTimeout(), so the trial
        // check and its side effect only run when the stored purchase window has not passed.
        // Otherwise no billing query is made and the stored VIP flag is left as it is.
        if (UsageData.INSTANCE.getPurchaseQureyExpiredTime() > 0 && System.currentTimeMillis() > UsageData.INSTANCE.getPurchaseQureyExpiredTime()
            || freeTrialTimeout()) {
            // VIP is cleared first, so any failure below leaves the user as non-VIP.
            UsageData.INSTANCE.saveValue("is_vip", false)

            iabHelper = IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY")
            iabHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                override fun onIabSetupFinished(result: IabResult) {
                    if (isFinishing) {
                        return
                    }

                    if (result.isSuccess && iabHelper != null) {
                        try {
                            iabHelper?.let {
                                it.queryInventoryAsync(object : IabHelper.QueryInventoryFinishedListener {
                                    override fun onQueryInventoryFinished(
                                        result: IabResult?,
                                        inventory: Inventory?
                                    ) {
                                        if (isFinishing) {
                                            return
                                        }

                                        if (result != null && result.isSuccess) {
                                            val giftShopConfig = GiftbossManager.getInstance().giftShopConfig
                                            if (!inventory!!.hasPurchase(giftShopConfig.subNormalOneYearId) && !inventory.hasPurchase(
                                                    giftShopConfig.subAdOneYearId
                                                )
                                            ) {
                                                checkUserStatusAndgoNext()
                                                return
                                            }

                                            // When both products are owned, the ad one-year
                                            // product wins.
                                            var productID = giftShopConfig.subNormalOneYearId
                                            if (inventory.hasPurchase(giftShopConfig.subAdOneYearId)) {
                                                productID = giftShopConfig.subAdOneYearId
                                            } else if (inventory.hasPurchase(giftShopConfig.subNormalOneYearId)) {
                                                productID = giftShopConfig.subNormalOneYearId
                                            }

                                            val purchase = inventory.getPurchase(productID)
                                            val purchaseTime = purchase.purchaseTime
                                            // the subscription is treated as valid for one year after purchase
                                            val trailExpiredTime =
                                                purchaseTime + TimeUnit.DAYS.toMillis(365)

                                            // For example, a purchase at time T ms stores T +
                                            // 31,536,000,000 as the next expiry, so launches
                                            // before then skip the billing query.
                                            UsageData.INSTANCE.saveValue("is_vip", true)
                                            UsageData.INSTANCE.setPurchaseQureyExpiredTime(trailExpiredTime)
                                        } else {
                                            UsageData.INSTANCE.saveValue("is_vip", false)
                                        }

                                        checkUserStatusAndgoNext()
                                    }
                                })
                            }
                        } catch (e: IabHelper.IabAsyncInProgressException) {
                            // Every failure path still calls checkUserStatusAndgoNext, so
                            // finishInit gets set and the launch can proceed.
                            e.printStackTrace()
                            checkUserStatusAndgoNext()
                        } catch (e: Exception) {
                            checkUserStatusAndgoNext()
                        }
                    } else {
                        checkUserStatusAndgoNext()
                    }
                }
            })
        } else {
            checkUserStatusAndgoNext()
        }
    }

    /**
     * Returns true at most once. The first time the stored trial end is passed, it saves
     * freeTrialTimeoutChecked, and later calls return false at the top. For example, trial end
     * 1000 and now 2000 gives true, and the next call gives false. A trial end of zero or less
     * never times out.
     */
    private fun freeTrialTimeout(): Boolean {

        if (UsageData.INSTANCE.getBoolValue("freeTrialTimeoutChecked")) {
            return false
        }

        val current = System.currentTimeMillis()
        var isTimeout = false
        if (UsageData.INSTANCE.getFreeTrialTime() > 0 && current > UsageData.INSTANCE.getFreeTrialTime()) {
            isTimeout = true
            UsageData.INSTANCE.saveValue("freeTrialTimeoutChecked", true)
        }

        return isTimeout
    }

    /**
     * If the handler has not yet passed minCount ticks or the user status is missing, this only
     * marks finishInit and leaves the exit to a later handler tick.
     */
    fun  checkUserStatusAndgoNext() {
        finishInit = true
        val isForegrounded = waitingProgress > minCount
        if (isForegrounded && UsageData.INSTANCE.hasUserStatus) {
            goNext()
        }
    }

    private fun goNext() {

        // Runs on the UI thread so it can be reached from the config and billing callbacks as well
        // as from the handler.
        runOnUiThread {
            // The first-launch event is logged only once, guarded by the stored flag. launchTime
            // is in seconds as a float, so 2400 ms gives 2.4.
            if (!UsageData.INSTANCE.getBoolValue(UsageData.KEY_FIRST_LAUNCH_USER_STATE)) {

                UsageData.INSTANCE.saveValue(UsageData.KEY_FIRST_LAUNCH_USER_STATE, true)


                val launchTime = (System.currentTimeMillis() - beginTime) / 1000.0f

                EventLogger.firstLaunchUserState(
                    UsageData.INSTANCE.hasUserStatus,
                    getConfig,
                    false,
                    Constants.parseTimeToString(launchTime)
                )
            }

            val intentMain = Intent(this@LaunchActivityVF, MainActivityVF::class.java)
            startActivity(intentMain)
            // Removing pending messages stops a later tick from calling goNext again after finish.
            handler.removeCallbacksAndMessages(null)
            finish()
        }
    }

    //region googlePlay相关
    var iabHelper:IabHelper? = null

    //endregion
}
