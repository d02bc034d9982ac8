/*
 * Wraps the private "usage_data" SharedPreferences in one shared instance, with typed read and
 * save helpers keyed by the companion constants, plus helpers for VIP state, attribution status,
 * media source, campaign, install age, device UUID and client token. Every write goes through
 * edit()...apply(), so a value is visible to the next read at once while the disk write finishes
 * in the background. The attribution status can be settled only once: after Organic or Non-organic
 * is stored, saveUserStatus leaves it alone, and isAdUser and isModelLocked read that value.
 */
package com.almefen.changer.manager

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.almefen.changer.CustomApplication
import com.almefen.changer.models.CelebrityModel
import com.almefen.changer.utils.GiftUtils
import java.util.UUID

class UsageData private constructor() {

    companion object {
        const val USER_STATUS_ORGANIC = "Organic"
        const val USER_STATUS_NON_ORGANIC = "Non-organic"
        const val USER_STATUS_UNKNOWN = "UnKnown"


        const val KEY_IS_VIP = "is_vip"
        const val KEY_AD_DAY_LAUNCH_TIME = "ad_day_launch_time"
        const val KEY_CAMPAIGN = "campaign"
        const val KEY_CAMPAIGN_ID = "campaign_id"
        const val KEY_CUSTOM_ID = "custom_id"
        const val KEY_FIRST_INSTALL_TIME = "first_install_time"
        const val KEY_FIRST_INSTALL = "first_install"
        const val KEY_FIRST_LAUNCH_USER_STATE = "FirstLaunchUserState"
        const val KEY_FREE_TRIAL_TIME = "freeTrialTime"
        const val KEY_FREE_TRIAL_TIMEOUT_CHECK = "freeTrialTimeoutChecked"
        const val KEY_HAS_FIRST_RECORDED = "has_first_recorded"
        const val KEY_LAST_AD_PLAY_TIME = "last_ad_play_time"
        const val KEY_LAST_APP_VERSION = "last_app_version"
        const val KEY_LAST_CHECK_TIMEOUT = "last_check_timeout"
        const val KEY_LAUNCH_TIME = "launch_time"
        const val KEY_MEDIA_SOURCE = "media_source"
        const val KEY_PURCHASE_QUREY_EXPIRED_TIME = "purchaseQueryTime"
        const val KEY_RATE_US = "rateUs"
        const val KEY_SITE_ID = "site_id"
        const val KEY_USER_STATUS = "af_status"
        const val KEY_UUID = "uuid"
        const val KEY_TOKEN = "clientToken"
        const val KEY_TOKEN_EXPIRATION_TIME = "expirationTime"

        /**
         * The instance is created on first access, which is also when the preferences file is
         * opened; the default lazy mode is synchronized, so concurrent first callers get the same
         * object.
         */
        val INSTANCE: UsageData by lazy { UsageData() }
    }

    private val PREF_NAME = "usage_data"

    /**
     * Opened at construction from CustomApplication.context, so that context must already be set
     * when INSTANCE is first touched.
     */
    private var mPref: SharedPreferences = CustomApplication.context.getSharedPreferences(PREF_NAME,
            Context.MODE_PRIVATE)

    @JvmOverloads
    fun getIntValue(
            tag: String,
            defaultValue: Int = 0): Int {
        return mPref.getInt(tag, defaultValue)
    }

    /**
     * The saveValue overloads are chosen by the argument's type; reading a key back with a
     * different typed getter than it was saved with makes SharedPreferences throw
     * ClassCastException.
     */
    fun saveValue(
            tag: String,
            value: Int) {
        mPref.edit().putInt(tag, value).apply()
    }

    @JvmOverloads
    fun getLongValue(
            tag: String,
            defaultValue: Long = 0L): Long {
        return mPref.getLong(tag, defaultValue)
    }

    fun saveValue(
            tag: String,
            value: Long) {
        mPref.edit().putLong(tag, value).apply()
    }

    @JvmOverloads
    fun getBoolValue(
            tag: String,
            defaultValue: Boolean = false) = mPref.getBoolean(tag, defaultValue)

    fun saveValue(
            tag: String,
            value: Boolean) {
        mPref.edit().putBoolean(tag, value).apply()
    }

    @JvmOverloads
    fun getString(tag: String, defaultValue: String = ""): String? {
        return mPref.getString(tag, defaultValue)
    }

    fun saveValue(tag: String, value: String?) {
        mPref.edit().putString(tag, value).apply()
    }

    /**
     * Locked only when all three hold: not VIP, the model's isLock is 1, and the status is not
     * Non-organic; for example, a non-VIP Organic user sees an isLock 1 model as locked, while a
     * Non-organic user does not.
     */
    fun isModelLocked(model: CelebrityModel): Boolean =
            !INSTANCE.isVip() && model.isLocked && !INSTANCE.isAdUser()
    fun isVip() =
            mPref.getBoolean(KEY_IS_VIP, false)

    fun isAdUser(): Boolean {
        return TextUtils.equals(getString(KEY_USER_STATUS), USER_STATUS_NON_ORGANIC)
    }

    /**
     * A new status is written only while the stored one is neither Organic nor Non-organic, so
     * UnKnown or an absent value can be replaced but a settled status never changes.
     */
    fun saveUserStatus(status: String?) {
        val currentStatus = getString(KEY_USER_STATUS)
        if (TextUtils.equals(currentStatus, USER_STATUS_NON_ORGANIC) ||
                TextUtils.equals(currentStatus, USER_STATUS_ORGANIC)) {

        } else {
            saveValue(KEY_USER_STATUS, status)
        }
    }

    fun saveMediaSource(mediaSource: String?) {
        // A null source is ignored and the earlier value kept; any other value is stored
        // lowercased using the default locale.
        if (mediaSource != null) {
            saveValue(KEY_MEDIA_SOURCE, mediaSource.toLowerCase())
        }
    }

    fun mediaSource(): String? {
        return getString(KEY_MEDIA_SOURCE)
    }


    fun saveCampaign(campaign: String?) {
        saveValue(KEY_CAMPAIGN, campaign)
    }

    fun campaign(): String? {
        return getString(KEY_CAMPAIGN)
    }

    /**
     * Uses the same two settled values that saveUserStatus checks, so true here means later status
     * saves will be ignored.
     */
    val hasUserStatus: Boolean get() {
        val currentStatus = getString(KEY_USER_STATUS)
        return TextUtils.equals(currentStatus, USER_STATUS_NON_ORGANIC)
                || TextUtils.equals(currentStatus, USER_STATUS_ORGANIC)
    }

    fun getPurchaseQureyExpiredTime(): Long {
        return mPref.getLong(KEY_PURCHASE_QUREY_EXPIRED_TIME, 0)
    }

    fun setPurchaseQureyExpiredTime(time: Long) {
        mPref.edit().putLong(KEY_PURCHASE_QUREY_EXPIRED_TIME, time).apply()
    }

    fun getFreeTrialTime(): Long {
        return mPref.getLong(KEY_FREE_TRIAL_TIME, 0L)
    }

    fun setFreeTrialTime(freeTrialTime: Long) {
        mPref.edit().putLong(KEY_FREE_TRIAL_TIME, freeTrialTime).apply()
    }

    /**
     * Elapsed milliseconds since the stored first-install time, divided by GiftUtils.DAY and
     * truncated, so a partial period counts as zero; a missing or zero time gives 0.
     */
    fun currentInstallDays(): Int {
        val launchTime = getLongValue(KEY_FIRST_INSTALL_TIME)
        return if (launchTime <= 0) 0 else ((System.currentTimeMillis() - launchTime) / GiftUtils.DAY).toInt()
    }

    /**
     * Created on the first call and saved, so later calls return the same id; the empty check also
     * covers the "" default returned for an absent key.
     */
    fun getDeviceUUID(): String {
        var uuid = getString(KEY_UUID)
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString()
            saveValue(KEY_UUID, uuid)
        }
        return uuid!!
    }

    /**
     * Falls back to an empty string when no token is stored, so callers always get a non-null
     * value.
     */
    fun getClientToken(): String {
        return getString(KEY_TOKEN, "") ?: ""
    }

    fun getClientTokenExpirationTime(): Long {
        // Reads 0 when no expiration time has been saved.
        return getLongValue(KEY_TOKEN_EXPIRATION_TIME)
    }
}
