/*
 * Part of the billing stand-in (see IabHelper): the purchase JSON as Gson reads it.
 */
package com.renmera.iap.util;

public class PurchaseData {
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String purchaseToken;
    public boolean autoRenewing;
}
