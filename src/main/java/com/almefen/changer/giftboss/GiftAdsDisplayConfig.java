/*
 * Holds ad display settings that Gson fills from JSON. placement_config carries two lists of
 * packed strings, one for reward ads and one for interstitial ads. PlacementConfig turns a list
 * into AdConfig objects (tag, placement id, count) only when asked, and each getter call parses
 * again and returns a new list.
 */
package com.almefen.changer.giftboss;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GiftAdsDisplayConfig implements Serializable {
    public class AdConfig{
        String tag;
        String placementId;
        int count;

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getPlacementId() {
            return placementId;
        }

        public void setPlacementId(String placementId) {
            this.placementId = placementId;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    public class PlacementConfig implements Serializable {
        //激励广告
        private List<String> rewardGroup;
        //插屏广告
        private List<String> interstitialGroup;

        public List<String> getRewardGroup() {
            return rewardGroup;
        }

        public void setRewardGroup(List<String> rewardGroup) {
            this.rewardGroup = rewardGroup;
        }

        public List<String> getInterstitialGroup() {
            return interstitialGroup;
        }

        public void setInterstitialGroup(List<String> interstitialGroup) {
            this.interstitialGroup = interstitialGroup;
        }

        public List<GiftAdsDisplayConfig.AdConfig> getRewardConfigs(){
            return parseAdConfigs(rewardGroup);
        }
        public List<GiftAdsDisplayConfig.AdConfig> getInterstitialConfigs(){
            return parseAdConfigs(interstitialGroup);
        }

        // Each entry has the form "tag#placementId#count"
        private List<GiftAdsDisplayConfig.AdConfig> parseAdConfigs(List<String> group){
            List<GiftAdsDisplayConfig.AdConfig> configs = new ArrayList<>();
            // The group must not be null, or the loop throws NullPointerException; an empty group
            // gives an empty list.
            for (String s : group){
                String[] items = s.split("#");
                // Entries with fewer than three parts are dropped and parts after the third are
                // ignored; split drops trailing empty strings, so "a#b#" gives two parts and is
                // skipped, while "a#b#3#x" yields count 3.
                if (items.length < 3){
                    continue;
                }
                GiftAdsDisplayConfig.AdConfig config = new GiftAdsDisplayConfig.AdConfig();
                config.tag = items[0];
                config.placementId = items[1];
                // A count that is not a number, as in "a#b#x", throws NumberFormatException and
                // ends the whole parse; "banner#p1#2" gives count 2.
                config.count = Integer.valueOf(items[2]);
                configs.add(config);
            }
            return configs;
        }
    }

    public PlacementConfig placement_config;
}
