/*
 * Sets up the app process: it stores the application context in a static field, starts the
 * utility, event-logging and AppsFlyer SDKs, and stamps the first-install time once. AppsFlyer's
 * conversion callback then writes the user status, media source and campaign into UsageData. It
 * also logs how long that callback took after the launch time stored in UsageData. Everything here
 * runs once per process, in onCreate, before any activity.
 */
package com.almefen.changer

import android.app.Application
import android.content.Context
import com.almefen.changer.manager.UsageData
import com.almefen.changer.utils.Constants
import com.almefen.changer.utils.EventLogger
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.Utils

/**
 * Holds the application context for the singletons, starts the analytics SDKs and records the
 * user's status from AppsFlyer's conversion data.
 */
class CustomApplication : Application() {

    companion object {
        private const val AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"

        /**
         * Assigned in onCreate, so reading it before the Application is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        // The application context rather than this, so holders of the static field keep no
        // activity alive.
        context = applicationContext
        // On the main thread, before any background work reaches utilcode.
        Utils.init(this)
        EventLogger.init(this)
        // currentInstallDays counts from this first start.
        if (UsageData.INSTANCE.getLongValue(UsageData.KEY_FIRST_INSTALL_TIME) <= 0L) {
            // Runs only while the stored value is zero or negative, so later starts keep the first
            // stamp.
            UsageData.INSTANCE.saveValue(UsageData.KEY_FIRST_INSTALL_TIME, System.currentTimeMillis())
        }
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
                // With null data, all three values saved below are null, and the logged fields
                // become empty strings.
                val status = data?.get(UsageData.KEY_USER_STATUS)?.toString()
                val mediaSource = data?.get(UsageData.KEY_MEDIA_SOURCE)?.toString()
                UsageData.INSTANCE.saveUserStatus(status)
                UsageData.INSTANCE.saveMediaSource(mediaSource)
                UsageData.INSTANCE.saveCampaign(data?.get(UsageData.KEY_CAMPAIGN)?.toString())
                // Milliseconds since the stored launch time, turned into seconds as a float: a
                // callback 2500 ms after launch gives 2.5.
                val waited = (System.currentTimeMillis() - UsageData.INSTANCE.getLongValue(UsageData.KEY_LAUNCH_TIME)) / 1000f
                EventLogger.firstReceiveAFCallback(
                    mediaSource ?: "",
                    data?.get(UsageData.KEY_CAMPAIGN_ID)?.toString() ?: "",
                    data?.get(UsageData.KEY_SITE_ID)?.toString() ?: "",
                    status ?: "",
                    Constants.parseTimeToString(waited)
                )
            }

            override fun onConversionDataFail(error: String?) {
                // A null error is logged as "unknown" so the event always carries text.
                EventLogger.userStatusFailed(error ?: "unknown")
            }

            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
            }

            override fun onAttributionFailure(error: String?) {
            }
        }, this)
        // Comes after init, which registered the conversion listener that this tracking session
        // reports to.
        AppsFlyerLib.getInstance().startTracking(this)
    }
}
