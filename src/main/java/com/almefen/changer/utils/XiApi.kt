package com.almefen.changer.utils

import com.almefen.changer.manager.RequestHelper
import com.almefen.changer.manager.UsageData
import com.google.gson.Gson
import com.renmera.iap.util.PurchaseData

/**
 * Reports purchases to the app's own server.
 */
object XiApi {

    /** The receipt as the server stores it: the store's purchase data and its signature. */
    class Receipt(val data: PurchaseData, val signature: String)

    /**
     * Posts the receipt off the main thread; the outcome is only logged.
     */
    fun postIap(type: String, price: String, sku: String, receiptJson: String) {
        val body = Gson().toJson(mapOf(
            "endpoint" to "iap",
            "type" to type,
            "price" to price,
            "sku" to sku,
            "receipt" to receiptJson,
            "user_id" to UsageData.INSTANCE.getDeviceUUID()
        ))
        Thread {
            try {
                RequestHelper.post(body)
                EventLogger.xiApiRequestSucceed()
            } catch (e: Exception) {
                EventLogger.xiApiRequestFailed(e.message ?: "unknown")
            }
        }.start()
    }
}
