/*
 * Builds the request body for the voice endpoint: the constructor takes the text and voice, and
 * init fills the rest with fixed values, app and OS versions, the persisted device UUID and a
 * creation timestamp. Because this happens in init, each new instance carries its own creation
 * time, and the first instance may create and save the UUID.
 */
package com.almefen.changer.models

import android.os.Build
import com.blankj.utilcode.util.AppUtils
import com.almefen.changer.manager.UsageData
import java.io.Serializable

class ApiRequestModel(text: String, voice: String) : Serializable {
    var endpoint: String? = null
    var version: String? = null
    var os_version: String? = null
    var user_id: String? = null
    var device_id: String? = null
    var receipt: String? = null
    var wifi_ssid: String? = null
    var timestamp: String? = null
    var text: String = text
    var voice: String = voice


    init {
        initValues()
    }

    private fun initValues() {
        //endpoint 是固定值“voice”，version是应用版本号，os_version是安卓系统版本号
        endpoint = "voice"
        version = AppUtils.getAppVersionName()
        os_version = Build.VERSION.SDK_INT.toString()
        //user_id 和 device_id 都使用设备的UUID
        user_id = UsageData.INSTANCE.getDeviceUUID()
        device_id = UsageData.INSTANCE.getDeviceUUID()
        // Both are sent as empty strings rather than null.
        receipt = ""
        wifi_ssid = ""
        //每次创建请求时，timestamp都会重新生成
        timestamp = System.currentTimeMillis().toString()
    }
}
