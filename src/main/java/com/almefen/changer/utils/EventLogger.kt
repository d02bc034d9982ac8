/*
 * Sends named analytics events, each with optional string parameters, to three SDKs: Facebook app
 * events, AppsFlyer and Umeng. Each public method builds a small parameter map, sometimes adding
 * the current ad-user flag from UsageData. It then hands that map to one of the two private
 * logEvent overloads, which add the app version and dispatch to the SDKs in a fixed order. init
 * must run first, because it stores the context passed to AppsFlyer and Umeng and creates the
 * Facebook logger; before that, the Facebook call is skipped. Exceptions during dispatch are
 * caught and printed, never thrown to callers.
 */
package com.almefen.changer.utils

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.umeng.analytics.MobclickAgent
import com.almefen.changer.manager.UsageData
import java.util.HashMap

object EventLogger {
    const val SUCCESS = "success"
    const val FAILURE = "failure"

    /**
     * Set by init and passed to AppsFlyer and Umeng on every event; it stays null until init runs.
     */
    private var context: Context? = null

    /**
     * Null until init runs; until then the ?. calls below skip Facebook logging, while AppsFlyer
     * and Umeng are still called.
     */
    private var facebookLog: AppEventsLogger? = null

    private const val Debug = false

    /**
     * Initializes the Facebook SDK only if it is not already initialized, then creates a new
     * logger, so calling init again replaces both the stored context and the logger.
     */
    fun init(context: Context) {
        EventLogger.context = context
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context)
        }
        facebookLog = AppEventsLogger.newLogger(context)
    }

    fun userStatusFailed(reason: String) {
        val map = HashMap<String, String>()
        map["reason"] = reason
        logEvent("userStatusFailed", map)
    }

    fun recognitionStart() {
        logEvent("RecognitionStart")
    }

    fun recognitionSucceed(name: String, time: Long) {
        val map = HashMap<String, String>()
        map["name"] = name
        // The raw time is reduced to a bucket label by timeIndex, so 25 becomes "3".
        map["time"] = timeIndex(time)
        logEvent("RecognitionSucceed", map)
    }

    fun recognitionFailure(name: String, error: String, time: Long) {
        val map = HashMap<String, String>()
        map["name"] = name
        map["reason"] = error
        map["time"] = timeIndex(time) //时间段
        // Adds the OS API level and Build.PRODUCT so failures can be split by device.
        map["systemVersion"] = DeviceUtils.getSDKVersionCode().toString()
        map["device"] = Build.PRODUCT
        logEvent("RecognitionFailure", map)
    }

    fun timeLessThan1Minute() {
        logEvent("timeLessThan1Minute")
    }

    fun adUserWaitingSubscription() {
        logEvent("adUserWaitingSubscription")
    }

    fun noWordDetected() {
        logEvent("NoWordDetected")
    }

    fun firstLaunchAsNormalUser() {
        logEvent("FirstLaunchAsNormalUser")
    }

    fun firstLaunchAsAdUser() {
        logEvent("FirstLaunchAsAdUser")
    }

    fun firstLaunchUserState(hasAFStatus: Boolean, hasConfig: Boolean, isRelease: Boolean, waitTime: String) {
        val map = HashMap<String, String>()
        map["hasAFStatus"] = hasAFStatus.toString()
        // The ad-user flag is read from UsageData at call time rather than passed in.
        map["isAdUser"] = UsageData.INSTANCE.isAdUser().toString()
        map["hasConfig"] = hasConfig.toString()
        map["isRelease"] = isRelease.toString()
        map["waitTime"] = waitTime
        logEvent("FirstLaunchUserState", map)
    }

    fun firstReceiveAFCallback(media_source: String, campaign_id: String, site_id: String, af_status: String, time: String) {
        // The flag is saved before logging, so only the first call logs; later calls return here
        // for as long as UsageData reports the flag as true.
        if (UsageData.INSTANCE.getBoolValue("firstReceiveAFCallback")) return
        UsageData.INSTANCE.saveValue("firstReceiveAFCallback", true)
        val map = HashMap<String, String>()
        map["media_source"] = media_source
        map["campaign_id"] = campaign_id
        map["site_id"] = site_id
        map["af_status"] = af_status
        map["time"] = time
        logEvent("FirstReceiveAFCallback", map)
    }

    fun receiveAppConfig(status: Boolean, message: String?, time: String) {
        val map = HashMap<String, String>()
        // A null message is left out of the map rather than sent as an empty value.
        if (message != null) {
            map["message"] = message
        }
        map["status"] = if (status) SUCCESS else FAILURE
        map["time"] = time
        logEvent("ReceiveAppConfig", map)
    }

    fun voiceRequest() {
        logEvent("VoiceRequest")
    }

    fun voiceRequestFailure(error: String) {
        val map = HashMap<String, String>()
        map["reason"] = error
        logEvent("VoiceRequestFailure", map)
    }

    fun tokenRequest() {
        logEvent("TokenRequest")
    }

    fun tokenRequestFailure(error: String) {
        val map = HashMap<String, String>()
        map["reason"] = error
        logEvent("TokenRequestFailure", map)
    }

    fun googleRecognitionRequest() {
        logEvent("GoogleRecognitionRequest")
    }

    fun googleRecognitionRequestFailure(error: String) {
        val map = HashMap<String, String>()
        map["reason"] = error
        logEvent("GoogleRecognitionRequestFailure", map)
    }

    fun noAd() {
        logEvent("NoAd")
    }

    fun showNormalLaunchSubscription() {
        logEvent("ShowNormalLaunchSubscription")
    }

    fun showADUserLaunchSubscription() {
        logEvent("ShowADUserLaunchSubscription")
    }

    // xi请求失败log
    fun xiApiRequestFailed(reason: String) {
        val map = HashMap<String, String>()
        map["reason"] = reason
        logEvent("xiApiRequestFailed", map)
    }

    fun xiApiRequestSucceed() {
        logEvent("xiApiRequestSucceed")
    }

    fun exitPurchase() {
        logEvent("exitPurchase")
    }

    fun purchaseProduct() {
        logEvent("PurchaseProduct")
    }

    fun purchaseProductSuccess(from: String?, product_id: String, install_days: String, price: String) {
        val map = HashMap<String, String>()
        // A null source becomes an empty string, which the Facebook bundle drops but AppsFlyer and
        // Umeng still receive.
        map["where"] = from ?: ""
        map["productId"] = product_id
        map["day"] = install_days
        map["Price"] = price
        map["IsADUser"] = if (UsageData.INSTANCE.isAdUser()) "yes" else "no"
        logEvent("PurchaseProductSuccess", map)
    }

    fun purchaseProductFailed(from: String?, product_id: String, install_days: String, price: String, error: String) {
        val map = HashMap<String, String>()
        map["where"] = from ?: ""
        map["productId"] = product_id
        map["day"] = install_days
        map["Price"] = price
        map["Reason"] = error
        map["isADUser"] = if (UsageData.INSTANCE.isAdUser()) "yes" else "no"
        logEvent("PurchaseProductFailure", map)
    }

    //@result::: success failure
    fun restoreTrransactions(result: String, error: String) {
        val map = HashMap<String, String>()
        map["type"] = result
        // The error is attached only when result equals FAILURE. Any other result drops it.
        if (result == FAILURE) {
            map["error"] = error
        }
        map["isADUser"] = if (UsageData.INSTANCE.isAdUser()) "yes" else "no"
        logEvent("RestoreTransactions", map)
    }

    fun startWatchVideo(reason: String) {
        val map = HashMap<String, String>()
        map["reason"] = reason
        map["isADUser"] = if (UsageData.INSTANCE.isAdUser()) "yes" else "no"
        logEvent("StartWatchVideo", map)
    }

    fun finishWatchVideo(reason: String) {
        val map = HashMap<String, String>()
        map["reason"] = reason
        map["isADUser"] = if (UsageData.INSTANCE.isAdUser()) "yes" else "no"
        logEvent("FinishWatchVideo", map)
    }

    /**
     * Parameterless path: the only parameter is the app version, sent to Facebook as a Bundle and
     * to AppsFlyer and Umeng as a map.
     */
    private fun logEvent(eventName: String) {
        try {
            val version = AppUtils.getAppVersionName()
            val params = Bundle()
            params.putString("Version", version)
            facebookLog?.logEvent(eventName, params)
            val map: MutableMap<String, Any> = mutableMapOf()
            map["Version"] = version
            AppsFlyerLib.getInstance().trackEvent(
                context, eventName, map
            )
            // All three SDK calls share one try block, so an exception in an earlier call skips
            // the later ones for this event.
            MobclickAgent.onEventObject(context, eventName, map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun logEvent(eventName: String, map: MutableMap<String, String>) {
        try {
            val params = Bundle()
            for ((key, value) in map) {
                // Empty values are filtered only from the Facebook bundle; the map given to
                // AppsFlyer and Umeng keeps them.
                if (!TextUtils.isEmpty(value)) {
                    params.putString(key, value)
                }
            }
            val version = AppUtils.getAppVersionName()
            params.putString("Version", version)
            facebookLog?.logEvent(eventName, params)
            // Writes the version into the caller's map, so the map is changed by this call; a
            // caller key named Version is overwritten in both the bundle and the map.
            map["Version"] = version
            val values: Map<String, Any> = map
            AppsFlyerLib.getInstance().trackEvent(
                context, eventName, values
            )
            MobclickAgent.onEventObject(context, eventName, values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps a duration to five buckets with inclusive upper bounds of 10, 20, 30 and 60: 10 gives
     * "1", 11 gives "2", 60 gives "4" and 61 gives "5", while zero and negative values fall into
     * "1".
     */
    private fun timeIndex(time: Long): String {
        return if (time <= 10) {
            "1"
        } else if (time <= 20) {
            "2"
        } else if (time <= 30) {
            "3"
        } else if (time <= 60) {
            "4"
        } else {
            "5"
        }
    }
}
