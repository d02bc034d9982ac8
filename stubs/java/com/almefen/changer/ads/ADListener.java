/*
 * Part of the ad stand-in (see AdsPlayManager): what playing an ad reports.
 */
package com.almefen.changer.ads;

public interface ADListener {
    void onPlaySucceed();

    void onPlayFailed(String errorMsg);

    void onHidden();

    void onReward();
}
