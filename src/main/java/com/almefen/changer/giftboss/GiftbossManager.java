/*
 * Keeps one shared copy of four config objects and refreshes them from a config server. The
 * constructor loads the ads and cards configs from cache files, or from bundled assets when no
 * cache exists, and starts switchers and shop at their defaults. fetchConfig posts a signed
 * request. On success, parseModelFromJson replaces each section present and caches ads and cards;
 * on failure, parseModelFromLocal reloads the local copies. hasSyncOnce lets later fetches with a
 * callback return at once.
 */
package com.almefen.changer.giftboss;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.renmera.network.Request;
import com.renmera.network.RequestListener;
import com.renmera.network.StringRequest;
import com.almefen.changer.CustomApplication;
import com.almefen.changer.utils.Constants;
import com.almefen.changer.utils.EventLogger;
import com.almefen.changer.utils.GiftUtils;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftbossManager {

    public interface Completion {
        void onResult(Boolean result);
    }

    private static final String CONFIG_SERVER_URL_DEBUG = "http://api-dev.configserver.example";
    private static final String CONFIG_SERVER_URL_RELEASE = "https://api.configserver.example";
    private static final String CLIENT_NAME = "Android_VoiceFX";
    private static final String ADS_DISPLAY_CONFIG_JSON = "ads_display_config.json";
    private static final String CARD_CONFIG_FILE = "card_config.json";
    /**
     * These paths are built when the class initialises, so the application context must be set
     * before the class is first used.
     */
    private static final String TEMP_CARD_CONFIG_FILE = CustomApplication.Companion.getContext().getFilesDir() + File.separator + "temp_cards_config.json";
    private static final String TEMP_ADS_DISPLAY_CONFIG_FILE = CustomApplication.Companion.getContext().getFilesDir() + File.separator  + "temp_ads_display_config.json";

    public GiftAdsDisplayConfig adsDisplayConfig;
    public GiftCardsConfig giftCardsConfig;
    public GiftSwitchersConfig giftSwitchersConfig;
    public GiftShopConfig giftShopConfig;

    private static GiftbossManager instance;
    /**
     * Created lazily under the class lock; the first call runs the constructor's local load on the
     * calling thread.
     */
    public static synchronized GiftbossManager getInstance(){
        if (instance == null){
            instance = new GiftbossManager();
        }
        return instance;
    }
    private boolean hasSyncOnce = false;
    private GiftbossManager(){
        // Runs before the defaults below; switchers and shop settings are never cached, so after a
        // restart they stay at defaults until a fetch succeeds.
        parseModelFromLocal();
        giftSwitchersConfig = new GiftSwitchersConfig();
        giftShopConfig = new GiftShopConfig();
    }

    public void fetchConfig(final Completion callback){
        // The shortcut needs a non-null callback; a call with null sends a new request even after
        // a sync.
        if (hasSyncOnce && callback != null){
            callback.onResult(true);
            return;
        }
        // The same string is hashed into the access key and sent as the body, so any change to it
        // must happen before hashing.
        String  request_string = "{\"client_name\":\""+CLIENT_NAME+"\",\"client_version\":\"1.0\",\"timestamp\":"+System.currentTimeMillis()+",\"category\":\"ads_display_config,cards_config,switchers_config,shop_config\"}";
        String accesskey = "";
        try {
            // accesskey = md5(request + hex(md5(salt)))
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] token = md5.digest("YOUR_ACCESS_KEY_SALT".getBytes());
            String tokenStr = GiftUtils.INSTANCE.toHexString(token);
            String pre = request_string + tokenStr;
            byte[] preMd5 = md5.digest(pre.getBytes());
            accesskey = GiftUtils.INSTANCE.toHexString(preMd5);
        }catch (Throwable t){

        }
        // A one-element array lets the anonymous listener store the start time, because it can
        // only capture effectively final locals.
        Long time[] = new Long[1];
        // The config.server.url system property, when set, replaces the release base URL; if
        // hashing threw above, the empty access key is sent as it is.
        Request<String> request = new StringRequest(null, System.getProperty("config.server.url", CONFIG_SERVER_URL_RELEASE) + "/config"+"?accesskey="+accesskey, new RequestListener<String>() {
            @Override
            public void onStart() {
                time[0] = System.currentTimeMillis();
            }

            @Override
            public void onSuccess(String result) {
                // Set before parsing, so even a response that fails to parse marks the sync as
                // done.
                hasSyncOnce = true;
                parseModelFromJson(result, true);
                if (callback != null){
                    callback.onResult(true);
                }
                EventLogger.INSTANCE.receiveAppConfig(true,null, Constants.INSTANCE.parseTimeToString((float) (System.currentTimeMillis() - time[0])/1000));
            }

            @Override
            public void onProgress(long countLength, long progress) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFailure(int errorCode, String errMsg, Throwable t) {
                // Only the ads and cards configs are reloaded; switchers and shop keep their
                // current values.
                parseModelFromLocal();
                if (callback != null){
                    callback.onResult(false);
                }
                // The logged reason is errMsg if present, otherwise the throwable's message,
                // otherwise the literal text "null".
                if (!TextUtils.isEmpty(errMsg)) {
                    EventLogger.INSTANCE.receiveAppConfig(true, errMsg, Constants.INSTANCE.parseTimeToString((float) (System.currentTimeMillis() - time[0]) / 1000));
                }else if(t != null && !TextUtils.isEmpty(t.getLocalizedMessage())){
                    EventLogger.INSTANCE.receiveAppConfig(true, t.getLocalizedMessage(), Constants.INSTANCE.parseTimeToString((float) (System.currentTimeMillis() - time[0]) / 1000));
                }else{
                    EventLogger.INSTANCE.receiveAppConfig(true, "null", Constants.INSTANCE.parseTimeToString((float) (System.currentTimeMillis() - time[0]) / 1000));
                }
            }
        });
        request.setMethod("POST");
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Client-Name", CLIENT_NAME);
        request.addHeader("Client-Version", "1.0");
        request.setData(request_string);
        request.execute();
    }


    private void parseModelFromJson(String result, boolean refresh){
        try {
            // Only this constructor can throw JSONException here, because the opt calls return
            // null instead; a body that is not a JSON object leaves every config unchanged.
            JSONObject response = new JSONObject(result);
            JSONObject jCardsConfig = response.optJSONObject("cards_config");
            if (jCardsConfig != null) {
                String cards_config = jCardsConfig.toString();
                // Gson maps the re-serialized section onto the class, so JSON keys must match its
                // field names.
                giftCardsConfig = new Gson().fromJson(cards_config, GiftCardsConfig.class);
                if (refresh) {
                    // The old cache file is deleted before the new one is written; cache files are
                    // written only when refresh is true.
                    new File(TEMP_CARD_CONFIG_FILE).delete();
                    GiftUtils.INSTANCE.saveTextContent(cards_config, TEMP_CARD_CONFIG_FILE);
                }
            }

            // Each section is optional: when it is absent the previous object stays, and unlike
            // cards and ads this section is not written to disk.
            JSONObject jSwitcherConfig = response.optJSONObject("switchers_config");
            if (jSwitcherConfig != null){
                String switchers_config = jSwitcherConfig.toString();
                giftSwitchersConfig = new Gson().fromJson(switchers_config, GiftSwitchersConfig.class);
            }

            JSONObject jShopConfig = response.optJSONObject("shop_config");
            if (jShopConfig != null){
                String shop_config = jShopConfig.toString();
                giftShopConfig = new Gson().fromJson(shop_config, GiftShopConfig.class);
            }

            JSONObject jAdsDisplayConfig = response.optJSONObject("ads_display_config");
            if (jAdsDisplayConfig != null) {
                String ads_display_config = jAdsDisplayConfig.toString();
                adsDisplayConfig = new Gson().fromJson(ads_display_config,GiftAdsDisplayConfig.class);
                if (refresh){
                    new File(TEMP_ADS_DISPLAY_CONFIG_FILE).delete();
                    GiftUtils.INSTANCE.saveTextContent(ads_display_config, TEMP_ADS_DISPLAY_CONFIG_FILE);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }


    private void parseModelFromLocal(){
        // A cached copy from an earlier successful fetch takes priority over the bundled asset for
        // the same config.
        if (new File(TEMP_ADS_DISPLAY_CONFIG_FILE).exists()){
            adsDisplayConfig = new Gson().fromJson(GiftUtils.INSTANCE.getTextContent(TEMP_ADS_DISPLAY_CONFIG_FILE), GiftAdsDisplayConfig.class);
        }else {
            adsDisplayConfig = new Gson().fromJson(GiftUtils.INSTANCE.readAssetFile(ADS_DISPLAY_CONFIG_JSON), GiftAdsDisplayConfig.class);
        }

        if (new File(TEMP_CARD_CONFIG_FILE).exists()){
            giftCardsConfig = new Gson().fromJson(GiftUtils.INSTANCE.getTextContent(TEMP_CARD_CONFIG_FILE), GiftCardsConfig.class);
        }else {
            giftCardsConfig = new Gson().fromJson(GiftUtils.INSTANCE.readAssetFile(CARD_CONFIG_FILE), GiftCardsConfig.class);
        }
    }
}
