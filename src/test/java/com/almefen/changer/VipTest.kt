package com.almefen.changer

import android.content.Intent
import android.view.View
import com.almefen.changer.giftboss.GiftbossManager
import com.almefen.changer.manager.UsageData
import com.almefen.changer.ui.LaunchActivityVF
import com.almefen.changer.ui.MainActivityVF
import com.almefen.changer.ui.SubscriptionNoticeActivityVF
import com.almefen.changer.ui.VipActivityVF
import com.renmera.iap.util.IabHelper
import com.renmera.iap.util.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIns
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VipTest : AppTest() {

    /**
     * A getter, so it reads the current shop config from the GiftbossManager singleton at each
     * use.
     */
    private val shop get() = GiftbossManager.getInstance().giftShopConfig

    private fun purchase(sku: String, time: Long) = Purchase(IabHelper.ITEM_TYPE_SUBS,
        "{\"orderId\":\"GPA.1\",\"packageName\":\"com.almefen.changer\",\"productId\":\"$sku\",\"purchaseTime\":$time,\"purchaseState\":0,\"purchaseToken\":\"tok-$time\",\"autoRenewing\":true}",
        "signature-$time")

    private fun openVip(from: String = VipActivityVF.FromMainVip): VipActivityVF {
        val intent = Intent().putExtra(VipActivityVF.FromWhere, from)
        // start gives a controller, and get() is its activity; the idle call lets the posted
        // billing setup finish before the test clicks.
        val vip = start(VipActivityVF::class.java, intent).get()
        idle()
        return vip
    }

    @Test
    fun unpaidStoreFailsThePurchase() {
        val vip = openVip()
        vip.findViewById<View>(R.id.continue_btn).performClick()
        idle()
        assertFalse(UsageData.INSTANCE.isVip())
        assertFalse(vip.isFinishing)
        assertEquals(vip.getString(R.string.containing_task_buy_fail), toastText())
    }

    @Test
    fun purchaseSavesVipWithExpiryAndPostsTheReceipt() {
        val time = System.currentTimeMillis()
        // Granted before opening, so the purchase flow for the normal yearly sku finds this
        // purchase and succeeds.
        IabHelper.grantPurchase(purchase(shop.subNormalOneYearId, time))
        val vip = openVip()
        vip.findViewById<View>(R.id.continue_btn).performClick()
        idleUntil { vip.isFinishing }
        assertTrue(UsageData.INSTANCE.isVip())
        // After a new purchase, the stored expiry is expected to equal the purchase time itself.
        // Restore and launch instead add 365 days.
        assertEquals(time, UsageData.INSTANCE.getPurchaseQureyExpiredTime())
        idleUntil { StandIns.app.receipts.any { it.get("receipt").asString.contains("tok-$time") } }
        assertEquals(shop.subNormalOneYearId, StandIns.app.receipts.last().get("sku").asString)
    }

    @Test
    fun restoreFindsANormalYearlyPurchaseAndAnEmptyStoreFails() {
        val vip = openVip()
        vip.findViewById<View>(R.id.restore_tv).performClick()
        idle()
        assertEquals(vip.getString(R.string.containing_task_restore_fail), toastText())
        assertFalse(UsageData.INSTANCE.isVip())

        // The purchase is 10 days old, so the expected expiry is time + 365 days, which is 355
        // days from now.
        val time = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)
        IabHelper.grantPurchase(purchase(shop.subNormalOneYearId, time))
        vip.findViewById<View>(R.id.restore_tv).performClick()
        idleUntil { vip.isFinishing }
        assertTrue(UsageData.INSTANCE.isVip())
        assertEquals(time + TimeUnit.DAYS.toMillis(365), UsageData.INSTANCE.getPurchaseQureyExpiredTime())
    }

    @Test
    fun adUserLeavesByBackOnlyWhenTheSwitchAllows() {
        // A non-organic user with the ad close switch off gets a VIP page that hides back, shows
        // the ad layout and ignores the back press.
        UsageData.INSTANCE.saveValue(UsageData.KEY_USER_STATUS, UsageData.USER_STATUS_NON_ORGANIC)
        GiftbossManager.getInstance().giftSwitchersConfig.isAdVipCloseEnable = false
        val locked = openVip()
        assertEquals(View.GONE, locked.findViewById<View>(R.id.back_iv).visibility)
        assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.ad_layout).visibility)
        locked.onBackPressed()
        assertFalse(locked.isFinishing)

        // A fresh page is opened after the switch changes; the locked one is left as it was.
        GiftbossManager.getInstance().giftSwitchersConfig.isAdVipCloseEnable = true
        val open = openVip()
        open.onBackPressed()
        assertTrue(open.isFinishing)
    }

    /**
     * Marks the user VIP with an expiry one second in the past. It then starts the launch screen,
     * waits for it to finish, and expects main to have been started next.
     */
    private fun launchAfterExpiry() {
        UsageData.INSTANCE.saveValue(UsageData.KEY_IS_VIP, true)
        UsageData.INSTANCE.setPurchaseQureyExpiredTime(System.currentTimeMillis() - 1000)
        val launch = start(LaunchActivityVF::class.java).get()
        idleUntil { launch.isFinishing }
        assertEquals(MainActivityVF::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
    }

    @Test
    fun launchRenewsAnOwnedSubscriptionAndClearsAMissingOne() {
        // The store is still empty here, so the launch check finds nothing and VIP is expected to
        // be cleared.
        launchAfterExpiry()
        assertFalse(UsageData.INSTANCE.isVip())

        // 400 days ago plus 365 is still 35 days in the past. Even so, the ad yearly sku is
        // expected to restore VIP with expiry time + 365 days.
        val time = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(400)
        IabHelper.grantPurchase(purchase(GiftbossManager.getInstance().giftShopConfig.subAdOneYearId, time))
        launchAfterExpiry()
        assertTrue(UsageData.INSTANCE.isVip())
        assertEquals(time + TimeUnit.DAYS.toMillis(365), UsageData.INSTANCE.getPurchaseQureyExpiredTime())
    }

    @Test
    fun subscriptionNoticeOpensTheVipPageAndClosesOnceVip() {
        // The controller is kept so the test can pause and resume the notice around the VIP
        // change.
        val controller = start(SubscriptionNoticeActivityVF::class.java)
        val notice = controller.get()
        notice.findViewById<View>(R.id.continue_btn).performClick()
        val vip = shadowOf(notice).nextStartedActivity
        assertEquals(VipActivityVF::class.java.name, vip.component!!.className)
        assertEquals(VipActivityVF.FromUnlock, vip.getStringExtra(VipActivityVF.FromWhere))
        // VIP is set while the notice is paused, so it is expected to see the change on resume and
        // finish.
        controller.pause()
        UsageData.INSTANCE.saveValue(UsageData.KEY_IS_VIP, true)
        controller.resume()
        assertTrue(notice.isFinishing)
        // No assertion follows; the test only needs this click on a finishing activity to throw
        // nothing.
        notice.findViewById<View>(R.id.back_iv).performClick()
    }
}
