/*
 * Billing stand-in for Google Play's in-app billing, which this machine can't reach. It answers
 * as a store where nothing was bought: setup succeeds, the inventory is empty and a purchase flow
 * fails as unavailable. Only a test's own call to grantPurchase puts a purchase in the store; the
 * inventory then holds it and a purchase flow for its sku succeeds with it.
 */
package com.renmera.iap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final List<Purchase> storePurchases = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean mAsyncInProgress = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store grants this purchase. */
    public static synchronized void grantPurchase(Purchase purchase) {
        storePurchases.add(purchase);
    }

    /** For tests only: the store forgets every purchase. */
    public static synchronized void clearPurchases() {
        storePurchases.clear();
    }

    private static synchronized Purchase storePurchase(String sku) {
        for (Purchase purchase : storePurchases) {
            if (purchase.getSku().equals(sku)) return purchase;
        }
        return null;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public boolean ismAsyncInProgress() {
        return mAsyncInProgress;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (Purchase purchase : storePurchases) inventory.addPurchase(purchase);
        }
        mainHandler.post(() -> {
            mAsyncInProgress = false;
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               final OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        final Purchase purchase = storePurchase(sku);
        mainHandler.post(() -> {
            mAsyncInProgress = false;
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
            } else {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation is in progress.");
        }
        mAsyncInProgress = true;
    }
}
