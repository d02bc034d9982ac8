/*
 * Builds a serializable request body for the token endpoint, filling every field once at
 * construction from the app version name, the platform API level, the stored device UUID and the
 * current clock.
 */
package com.almefen.changer.models

import android.os.Build
import com.blankj.utilcode.util.AppUtils
import com.almefen.changer.manager.UsageData
import java.io.Serializable

class TokenRequestModel : Serializable {

    var endpoint: String? = null
    var version:String? = null
    var os_version:String? = null
    var user_id:String? = null
    var device_id:String? = null
    var receipt:String? = null
    var wifi_ssid:String? = null
    var timestamp:String? = null

    init {
        initValues()
    }

    /**
     * Both user_id and device_id get the same stored UUID, receipt and wifi_ssid start empty, and
     * timestamp is epoch milliseconds as text.
     */
    private fun initValues(){
        endpoint = "token"
        version = AppUtils.getAppVersionName()
        os_version = Build.VERSION.SDK_INT.toString()
        user_id = UsageData.INSTANCE.getDeviceUUID()
        device_id = UsageData.INSTANCE.getDeviceUUID()
        receipt = ""
        wifi_ssid = ""
        timestamp = System.currentTimeMillis().toString()
    }
}
