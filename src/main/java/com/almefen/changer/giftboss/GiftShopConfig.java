/*
 * Gives the product ids and prices for the yearly ad-removal and yearly paid subscriptions, which
 * Gson fills from the shop_config JSON. Each getter replaces a null or empty field with a built-in
 * default and stores it, so later calls return that same value.
 */
package com.almefen.changer.giftboss;

import android.text.TextUtils;

import java.io.Serializable;

public class GiftShopConfig implements Serializable {
    //包年去广告商品ID
    private String subAdOneYearId;
    //包年去广告商品 default  49.99
    private String subAdOneYearPrice;
    //包年付费主播商品ID
    private String subNormalOneYearId;
    //包年付费主播商品 default  29.99
    private String subNormalOneYearPrice;

    public String getSubAdOneYearId() {
        // Setting a field to null or "" brings the default back on the next get; for example,
        // setting an empty price and then calling getSubAdOneYearPrice returns "49.99".
        if (TextUtils.isEmpty(subAdOneYearId)) {
            subAdOneYearId = "com.funtap.voiceapp.ad.yearly";
        }
        return subAdOneYearId;
    }

    public void setSubAdOneYearId(String subAdOneYearId) {
        this.subAdOneYearId = subAdOneYearId;
    }

    public String getSubAdOneYearPrice() {
        if (TextUtils.isEmpty(subAdOneYearPrice)) {
            subAdOneYearPrice = "49.99";
        }
        return subAdOneYearPrice;
    }

    public void setSubAdOneYearPrice(String subAdOneYearPrice) {
        this.subAdOneYearPrice = subAdOneYearPrice;
    }

    public String getSubNormalOneYearId() {
        if (TextUtils.isEmpty(subNormalOneYearId)) {
            subNormalOneYearId = "com.funtap.voiceapp.normal.yearly";
        }
        return subNormalOneYearId;
    }

    public void setSubNormalOneYearId(String subNormalOneYearId) {
        this.subNormalOneYearId = subNormalOneYearId;
    }

    public String getSubNormalOneYearPrice() {
        if (TextUtils.isEmpty(subNormalOneYearPrice)) {
            subNormalOneYearPrice = "29.99";
        }
        return subNormalOneYearPrice;
    }

    public void setSubNormalOneYearPrice(String subNormalOneYearPrice) {
        this.subNormalOneYearPrice = subNormalOneYearPrice;
    }
}
