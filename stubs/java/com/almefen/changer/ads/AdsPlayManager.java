/*
 * Ad stand-in: no ad network answers on this machine. init reads the interstitial placements from
 * the ads config; no interstitial ever loads by itself, so show and play report failure. Only a
 * test's own call to setInterstitialReady readies one (for a configured placement); then show
 * reports start and close, and play reports success and hidden.
 */
package com.almefen.changer.ads;

import android.app.Activity;

import com.almefen.changer.giftboss.GiftAdsDisplayConfig;
import com.almefen.changer.giftboss.GiftbossManager;

import java.util.ArrayList;
import java.util.List;

public class AdsPlayManager {

    public interface InterstitialAdsShowListener {
        void onClosed();

        void onStart();

        void onShowFail(boolean loadFail);
    }

    private static AdsPlayManager instance;

    private final List<GiftAdsDisplayConfig.AdConfig> interstitialConfigs = new ArrayList<>();
    private boolean interstitialReady = false;

    public static synchronized AdsPlayManager getInstance() {
        if (instance == null) {
            instance = new AdsPlayManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        interstitialConfigs.clear();
        GiftAdsDisplayConfig config = GiftbossManager.getInstance().adsDisplayConfig;
        if (config != null && config.placement_config != null && config.placement_config.getInterstitialGroup() != null) {
            interstitialConfigs.addAll(config.placement_config.getInterstitialConfigs());
        }
    }

    /** For tests only: stands for the network having loaded an interstitial. */
    public void setInterstitialReady(boolean ready) {
        interstitialReady = ready && !interstitialConfigs.isEmpty();
    }

    public boolean isInterstitialReady() {
        return interstitialReady;
    }

    public void showInterstitial(InterstitialAdsShowListener listener) {
        if (!interstitialReady) {
            listener.onShowFail(true);
            return;
        }
        interstitialReady = false;
        listener.onStart();
        listener.onClosed();
    }

    public void playInterstitialAd(Activity activity, ADListener listener, String reason) {
        if (!interstitialReady) {
            listener.onPlayFailed("no interstitial ready for " + reason);
            return;
        }
        interstitialReady = false;
        listener.onPlaySucceed();
        listener.onHidden();
    }
}
