/*
 * Shows the subscription paywall, choosing between an ad-user layout and a normal layout, and runs
 * Google Play subscription purchase and restore through IabHelper. onCreate reads the launch
 * extras and the ad-user flag, starts billing setup, then builds the views. A successful setup
 * sets isGoogleIapSupport, which both purchase and restore check before they touch billing. The
 * SKU and price chosen in initViews are shared state for every purchase callback and analytics
 * event. A successful purchase or restore marks the user as VIP in UsageData, stores an expiry
 * time and closes the screen.
 */
package com.almefen.changer.ui

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.LinearInterpolator

import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.renmera.iap.util.IabHelper
import com.renmera.iap.util.PurchaseData
import com.almefen.changer.R
import com.almefen.changer.giftboss.GiftbossManager
import com.almefen.changer.manager.UsageData
import com.almefen.changer.utils.EventLogger
import com.almefen.changer.utils.XiApi

import kotlinx.android.synthetic.main.activity_vip.*

import notchtools.geek.com.notchtools.NotchTools
import notchtools.geek.com.notchtools.core.NotchProperty
import notchtools.geek.com.notchtools.core.OnNotchCallBack

class VipActivityVF : VFBaseActivity(), OnNotchCallBack {
    companion object {
        private const val MONTH = "month_vip"
        private const val YEAR = "year_vip"

        /**
         * FirstLaunch and FromWhere are the intent extra keys written in goToActivity and read in
         * onCreate. The FromWhere value is read back from the intent and sent as the from field of
         * every purchase event.
         */
        var FromLaunch = "Launch"
        var FirstLaunch = "FirstLaunch"
        var FromWhere = "FromWhere"
        var FromMainVip = "HomePage"
        var FromUnlock = "Unlock"
        var FromTimeout = "TimeOutWaiting"

        /**
         * Request code given to launchSubscriptionPurchaseFlow, so the billing result comes back
         * through onActivityResult.
         */
        val IAP_REQUEST_CODE = 1234

        /**
         * The FirstLaunch extra is added only when true, and onCreate's default of false covers
         * the other case. FromWhere is always added.
         */
        fun goToActivity(context: Context, firstLaunch: Boolean, fromWhere: String) {
            val intent = Intent(context, VipActivityVF::class.java)
            if (firstLaunch) {
                intent.putExtra(FirstLaunch, true)
            }
            intent.putExtra(FromWhere, fromWhere)
            context.startActivity(intent)
        }
    }

    /**
     * Set only by the billing setup callback. It stays false until setup succeeds, so a tap that
     * arrives before setup finishes is refused by checkIsGoogleIapSupport.
     */
    private var isGoogleIapSupport = false
    private var isFirstLaunch = false
    /**
     * Assigned in both branches of initViews and cancelled in onDestroy. initViews must therefore
     * have run before destruction, or the lateinit access throws.
     */
    private lateinit var shakeAnimator: ObjectAnimator
    private lateinit var iabHelper: IabHelper
    private var cancelDialog: Dialog? = null
    private var isAdUser: Boolean = false
    /**
     * Chosen in initViews from the remote shop config. purchase reads it for the billing flow, the
     * expiry rule and every analytics event, and a null value becomes an empty string in events.
     */
    private var currentSelectedSku: String? = null
    private var currentPrice: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra reads as false.
        isFirstLaunch = intent.getBooleanExtra(FirstLaunch, false)
        isAdUser = UsageData.INSTANCE.isAdUser()

        // On first launch, ad users also get PickUpActivityVF started, and this activity still
        // completes its own setup.
        if (isFirstLaunch && isAdUser) {
            PickUpActivityVF.goToActivity(this)
        }
        if (isFirstLaunch) {
            if (isAdUser) EventLogger.firstLaunchAsAdUser() else EventLogger.firstLaunchAsNormalUser()
        }
        setContentView(R.layout.activity_vip)
        NotchTools.getFullScreenTools().fullScreenUseStatusForActivityOnCreate(this, this)

        // initIap must run before initViews, so iabHelper is assigned before any click listener
        // can call purchase or restore.
        initIap()
        initViews()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            NotchTools.getFullScreenTools().fullScreenUseStatusForOnWindowFocusChanged(this)
        }
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * The notch tool calls this with the cut-out inset, and its top margin becomes the top padding
     * of topPanel so the header clears the notch. A null property throws here.
     */
    override fun onNotchPropertyCallback(notchProperty: NotchProperty?) {
        val notchPropertyHeight = notchProperty!!.marginTop
        topPanel.setPadding(0, notchPropertyHeight, 0, 0)
    }

    override fun onBackPressed() {
        // Ad users can only leave when the remote switch allows closing the VIP page
        if (isAdUser && !GiftbossManager.getInstance().giftSwitchersConfig.isAdVipCloseEnable) {
            return
        }
        // Logged only when the page really closes, not when the back press is swallowed above.
        EventLogger.exitPurchase()
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, not only at creation, so the full-screen state is applied again
        // whenever the page returns to the foreground.
        fullScreen(base_layout)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shake animator repeats forever, so it is cancelled here. The dialog is nullable and
        // is skipped if it was never created.
        shakeAnimator.cancel()
        cancelDialog?.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands the result to IabHelper, which completes the purchase flow and fires the callback
        // set in purchase.
        iabHelper.handleActivityResult(IAP_REQUEST_CODE, resultCode, data)
    }

    private fun initIap() {
        iabHelper = IabHelper(
            this,
            "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        )
        // Setup is asynchronous. The callback sets isGoogleIapSupport to true only on success, and
        // a failure leaves it false for the life of the activity.
        iabHelper.startSetup { result -> if (result.isSuccess && iabHelper != null) isGoogleIapSupport = true }
    }

    private fun initViews() {
        back_iv.setOnClickListener { onBackPressed() }
        if (isAdUser) {
            // Close button visibility follows the same remote switch that onBackPressed checks, so
            // ad users can leave only when it is enabled.
            back_iv.visibility = if (GiftbossManager.getInstance().giftSwitchersConfig.isAdVipCloseEnable) View.VISIBLE else View.GONE

            back_iv.setImageResource(R.mipmap.btn_vip_ad_close)
            normal_layout.visibility = View.GONE
            ad_layout.visibility = View.VISIBLE
            restore_tv.visibility = View.GONE

            // Ad users are offered the ad yearly SKU and its price, while normal users get the
            // normal yearly SKU below.
            currentSelectedSku = GiftbossManager.getInstance().giftShopConfig.subAdOneYearId

            currentPrice = GiftbossManager.getInstance().giftShopConfig.subAdOneYearPrice

            if (isFirstLaunch) {
                EventLogger.showADUserLaunchSubscription()
            }
            // The call-to-action pulses without end. Infinite repeats with a linear interpolator
            // make the keyframe timing in tada play exactly as written.
            shakeAnimator = free_trial_btn.tada()
            shakeAnimator.repeatCount = ObjectAnimator.INFINITE
            shakeAnimator.interpolator = LinearInterpolator()
            shakeAnimator.start()
        } else {
            back_iv.setImageResource(R.mipmap.btn_vip_close)
            restore_tv.visibility = View.VISIBLE
            normal_layout.visibility = View.VISIBLE
            ad_layout.visibility = View.GONE

            currentSelectedSku = GiftbossManager.getInstance().giftShopConfig.subNormalOneYearId
            currentPrice = GiftbossManager.getInstance().giftShopConfig.subNormalOneYearPrice

            price_tv.text = getString(R.string._3_day_free_trial_then_usd_s_year, currentPrice)

            if (isFirstLaunch) {
                EventLogger.showNormalLaunchSubscription()
            }
            shakeAnimator = continue_btn.tada()
            shakeAnimator.repeatCount = ObjectAnimator.INFINITE
            shakeAnimator.interpolator = LinearInterpolator()
            shakeAnimator.start()
        }
        // Both buttons start the same purchase with the SKU picked above. The tap event is logged
        // after purchase returns, even when purchase refused it.
        free_trial_btn.setOnClickListener { purchase(); EventLogger.purchaseProduct() }
        continue_btn.setOnClickListener { purchase(); EventLogger.purchaseProduct() }
        restore_tv.setOnClickListener { restore() }
    }

    /**
     * Builds a 2500 ms pulse on both scale axes. Each keyframe step is 0.06 of the duration, or
     * 150 ms, so the view dips to 0.85 and back twice in the first 600 ms. It then holds at full
     * size for the remaining 1900 ms.
     */
    private fun View.tada(): ObjectAnimator {
        val scaleKeyFrame1 = Keyframe.ofFloat(0f, 1f)
        val scaleKeyFrame2 = Keyframe.ofFloat(0.06f, 0.85f)
        val scaleKeyFrame3 = Keyframe.ofFloat(0.12f, 1f)
        val scaleKeyFrame4 = Keyframe.ofFloat(0.18f, 0.85f)
        val scaleKeyFrame5 = Keyframe.ofFloat(0.24f, 1f)
        val scaleKeyFrame6 = Keyframe.ofFloat(1f, 1f)
        val scaleXHolder =
            PropertyValuesHolder.ofKeyframe(View.SCALE_X, scaleKeyFrame1, scaleKeyFrame2, scaleKeyFrame3, scaleKeyFrame4, scaleKeyFrame5, scaleKeyFrame6)
        val scaleYHolder =
            PropertyValuesHolder.ofKeyframe(View.SCALE_Y, scaleKeyFrame1, scaleKeyFrame2, scaleKeyFrame3, scaleKeyFrame4, scaleKeyFrame5, scaleKeyFrame6)

        val animator = ObjectAnimator.ofPropertyValuesHolder(this, scaleXHolder, scaleYHolder)
        animator.duration = 2500

        return animator
    }

    private fun restore() {
        // On refusal, checkIsGoogleIapSupport has already shown the toast, so this path only logs
        // the failure.
        if (!this@VipActivityVF.checkIsGoogleIapSupport()) {
            EventLogger.restoreTrransactions(
                result = "failure",
                error = "googleIapSupport is not available"
            )
            return
        }
        try {
            // Returns silently while another billing call is running, so a second tap does nothing
            // and logs nothing.
            if (iabHelper.ismAsyncInProgress()) {
                return
            }
            // The inventory query runs asynchronously. Each failure branch logs its reason and
            // returns only from the lambda.
            iabHelper.queryInventoryAsync { result, inv ->
                if (result == null) {
                    EventLogger.restoreTrransactions(
                        result = "failure",
                        error = "restore result == null"
                    )
                    return@queryInventoryAsync
                }
                if (!result.isSuccess) {
                    EventLogger.restoreTrransactions(
                        result = "failure",
                        error = result.response.toString()
                    )
                    return@queryInventoryAsync
                }
                if (inv == null || iabHelper == null) {
                    EventLogger.restoreTrransactions(
                        result = "failure",
                        error = "inv == null || iabHelper == null"
                    )

                    ToastUtils.showShort(getString(R.string.containing_task_buy_fail))
                    return@queryInventoryAsync
                }

                // Restore succeeds if either yearly SKU, ad or normal, is owned, whichever layout
                // is shown.
                if (!inv.hasPurchase(GiftbossManager.getInstance().giftShopConfig.subAdOneYearId) &&
                    !inv.hasPurchase(GiftbossManager.getInstance().giftShopConfig.subNormalOneYearId)
                ) {
                    EventLogger.restoreTrransactions(
                        result = "failure",
                        error = "not contain available sku"
                    )
                    ToastUtils.showShort(getString(R.string.containing_task_restore_fail))
                    return@queryInventoryAsync
                }
                // When both SKUs are owned, the ad SKU is chosen.
                val restoredSKU =
                    if (inv.hasPurchase(GiftbossManager.getInstance().giftShopConfig.subAdOneYearId)) GiftbossManager.getInstance().giftShopConfig.subAdOneYearId else GiftbossManager.getInstance().giftShopConfig.subNormalOneYearId
                EventLogger.restoreTrransactions(
                    result = "success",
                    error = ""
                )
                // Falls back to the current time when the inventory has no purchase record for the
                // SKU.
                val purchaseTime = inv.getPurchase(restoredSKU)?.purchaseTime ?: System.currentTimeMillis()
                // Expiry is the purchase time plus 365 days, computed as 366 days minus one day,
                // which is 31,536,000,000 ms. The L suffix keeps the product a Long, because 366
                // days in ms, 31,622,400,000, would overflow Int.
                val exprieTime = purchaseTime + 366 * 24 * 3600 * 1000L -  24 * 3600 * 1000L
                UsageData.INSTANCE.saveValue("is_vip", true)
                UsageData.INSTANCE.setPurchaseQureyExpiredTime(exprieTime)

                ToastUtils.showShort(R.string.containing_task_buy_success)

                finish()
            }
        } catch (iabException: IabHelper.IabAsyncInProgressException) {
            EventLogger.restoreTrransactions(
                result = "failure",
                error = iabException.localizedMessage
            )
            iabException.printStackTrace()
        } catch (e: Exception) {
            EventLogger.restoreTrransactions(
                result = "failure",
                error = e.localizedMessage
            )
            e.printStackTrace()
        }
    }

    private fun purchase() {
        if (!this@VipActivityVF.checkIsGoogleIapSupport()) {
            EventLogger.purchaseProductFailed(
                from = intent.getStringExtra(FromWhere),
                product_id = currentSelectedSku ?: "",
                install_days = UsageData.INSTANCE.currentInstallDays().toString(),
                price = currentPrice ?: "", error = "googleIapSupport is not available"
            )
            return
        }
        try {
            // The callback runs after onActivityResult hands the billing result to IabHelper.
            iabHelper.launchSubscriptionPurchaseFlow(this, currentSelectedSku, IAP_REQUEST_CODE) { result, info ->
                if (result == null || iabHelper == null || info == null) {
                    val msg = result?.message ?: "result == null"

                    EventLogger.purchaseProductFailed(
                        from = intent.getStringExtra(FromWhere),
                        product_id = currentSelectedSku ?: "",
                        install_days = UsageData.INSTANCE.currentInstallDays().toString(),
                        price = currentPrice ?: "", error = msg
                    )
                    ToastUtils.showShort(getString(R.string.containing_task_buy_fail))
                    return@launchSubscriptionPurchaseFlow
                }
                // The code labels 7 as item already owned. It shows a distinct toast and does not
                // grant VIP here.
                if (result.response == 7) {
                    EventLogger.purchaseProductFailed(
                        from = intent.getStringExtra(FromWhere),
                        product_id = currentSelectedSku ?: "",
                        install_days = UsageData.INSTANCE.currentInstallDays().toString(),
                        price = currentPrice ?: "", error = "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED"
                    )
                    ToastUtils.showShort(getString(R.string.containing_task_already_buy))
                    return@launchSubscriptionPurchaseFlow
                }
                // 0 means success. The receipt, made of the parsed purchase data plus its
                // signature, is posted to the server before the local VIP state is written.
                if (result.response == 0) {
                    XiApi.postIap(
                        "subscription",
                        currentPrice ?: "",
                        currentSelectedSku ?: "",
                        Gson().toJson(XiApi.Receipt(Gson().fromJson(info.originalJson, PurchaseData::class.java), info.signature))
                    )
                    EventLogger.purchaseProductSuccess(from = intent.getStringExtra(FromWhere), product_id = currentSelectedSku ?: "",
                        install_days = UsageData.INSTANCE.currentInstallDays().toString(),
                        price = currentPrice ?: ""
                    )

                    UsageData.INSTANCE.saveValue("is_vip", true)
                    // For the ad SKU, expiry is the purchase time plus 365 days, as in restore.
                    // For any other SKU, the stored value is the purchase time itself.
                    var exprieTime = info.purchaseTime
                    if (TextUtils.equals(currentSelectedSku, GiftbossManager.getInstance().giftShopConfig.subAdOneYearId) ){
                        exprieTime += 366 * 24 * 3600 * 1000L -  24 * 3600 * 1000L
                    }
                    UsageData.INSTANCE.setPurchaseQureyExpiredTime(exprieTime)

                    ToastUtils.showShort(getString(R.string.containing_task_buy_success))
                    finish()
                } else if (result.response == -1005) {
                    EventLogger.purchaseProductFailed(
                        from = intent.getStringExtra(FromWhere),
                        product_id = currentSelectedSku ?: "",
                        install_days = UsageData.INSTANCE.currentInstallDays().toString(),
                        price = currentPrice ?: "", error = "IABHELPER_USER_CANCELLED"
                    )
                } else {
                    EventLogger.purchaseProductFailed(
                        from = intent.getStringExtra(FromWhere),
                        product_id = currentSelectedSku ?: "",
                        install_days = UsageData.INSTANCE.currentInstallDays().toString(),
                        price = currentPrice ?: "", error = result.response.toString()
                    )
                    ToastUtils.showShort(getString(R.string.containing_task_buy_fail))
                }
            }
        } catch (e: IabHelper.IabAsyncInProgressException) {
            // Another async billing operation was running, so the tap is logged and rejected with
            // a toast.
            EventLogger.purchaseProductFailed(
                from = intent.getStringExtra(FromWhere),
                product_id = currentSelectedSku ?: "",
                install_days = UsageData.INSTANCE.currentInstallDays().toString(),
                price = currentPrice ?: "", error = e.localizedMessage
            )
            ToastUtils.showShort(getString(R.string.containing_task_buy_fail))
            e.printStackTrace()
        } catch (e: Exception) {
            // Other exceptions are logged without a toast.
            EventLogger.purchaseProductFailed(
                from = intent.getStringExtra(FromWhere),
                product_id = currentSelectedSku ?: "",
                install_days = UsageData.INSTANCE.currentInstallDays().toString(),
                price = currentPrice ?: "", error = e.localizedMessage
            )
            e.printStackTrace()
        }
    }

    /**
     * Shows the generic buy-fail toast on refusal, so callers only need to log and return.
     */
    private fun checkIsGoogleIapSupport(): Boolean {
        if (!isGoogleIapSupport) {
            ToastUtils.showShort(getString(R.string.containing_task_buy_fail))
            return false
        }
        return true
    }
}
