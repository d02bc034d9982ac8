/*
 * Part of the billing stand-in (see IabHelper): one purchase, read from the store's JSON.
 */
package com.renmera.iap.util;

import com.google.gson.Gson;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final PurchaseData data;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.data = new Gson().fromJson(jsonPurchaseInfo, PurchaseData.class);
    }

    public String getSku() {
        return data.productId;
    }

    public long getPurchaseTime() {
        return data.purchaseTime;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
