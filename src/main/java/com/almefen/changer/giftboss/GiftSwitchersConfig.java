/*
 * Feature switches for the VIP purchase page, read by Gson from switchers_config. Keys missing
 * from the JSON keep the field initializers shown here. JSON keys must match the field names
 * exactly, including the capitalised AdVip ones.
 */
package com.almefen.changer.giftboss;

import com.blankj.utilcode.util.AppUtils;

import java.io.Serializable;

public class GiftSwitchersConfig implements Serializable {
    /**
     * 会员商品页是否显示黑色关闭按钮
     */
    private boolean AdVipBlackCloseBtn = true;
    /**
     * 会员商品页是否可以关闭按钮
     */
    private boolean AdVipCloseEnable = true;

    /**
     * 会员商品页是否始终显示的个桌面弹窗
     */
    private boolean showLauncherVip = true;

    /**
     * 当前上线版本号
     */
    private int onlineVersion = 2;

    public boolean isAdVipBlackCloseBtn() {
        return AdVipBlackCloseBtn;
    }

    public void setAdVipBlackCloseBtn(boolean adVipBlackCloseBtn) {
        AdVipBlackCloseBtn = adVipBlackCloseBtn;
    }

    public boolean isAdVipCloseEnable() {
        return AdVipCloseEnable;
    }

    public void setAdVipCloseEnable(boolean adVipCloseEnable) {
        AdVipCloseEnable = adVipCloseEnable;
    }

    public boolean isShowLauncherVip() {
        return showLauncherVip;
    }

    public void setShowLauncherVip(boolean showLauncherVip) {
        this.showLauncherVip = showLauncherVip;
    }

    /**
     * Compares the installed version code with onlineVersion: with version code 3 and
     * onlineVersion 2 it returns true, and with 2 it returns false.
     */
    public boolean isReleaseMode(){
        return AppUtils.getAppVersionCode() > onlineVersion;
    }
}
