/*
 * Robolectric tests of the main page opened through openMain. They check which VipActivityVF start
 * and FromWhere extra a user gets on opening and on tapping the VIP icon, how many celebrities the
 * grid shows, and where taps on grid cells lead. UsageData flags are saved before openMain so the
 * page reads them when it is created. The tap helper lays out the grid before asking for a view
 * holder and idles afterwards so the click's navigation or activity start is processed.
 */
package com.almefen.changer

import androidx.recyclerview.widget.RecyclerView
import com.almefen.changer.manager.UsageData
import com.almefen.changer.ui.MainActivityVF
import com.almefen.changer.ui.PickUpActivityVF
import com.almefen.changer.ui.SubscriptionNoticeActivityVF
import com.almefen.changer.ui.VipActivityVF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainPageTest : AppTest() {

    private fun tap(main: MainActivityVF, position: Int) {
        val grid = main.findViewById<RecyclerView>(R.id.celebrity_rv)
        // RecyclerView only has view holders for laid-out positions; without this pass
        // findViewHolderForAdapterPosition returns null and the !! throws.
        layOut(grid)
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    @Test
    fun nonVipSeesTheVipPageAndTheGridLeavesOutHiddenCelebrities() {
        val main = openMain()
        val vip = shadowOf(main).nextStartedActivity
        assertEquals(VipActivityVF::class.java.name, vip.component!!.className)
        assertEquals(VipActivityVF.FromLaunch, vip.getStringExtra(VipActivityVF.FromWhere))
        // Alice, Bruno and Carla; Dario is hidden by id.
        assertEquals(3, main.findViewById<RecyclerView>(R.id.celebrity_rv).adapter!!.itemCount)
        main.findViewById<android.view.View>(R.id.vip_iv).performClick()
        // The VIP icon starts the same page again, now tagged FromMainVip, so the two entry points
        // are told apart only by the extra.
        assertEquals(VipActivityVF.FromMainVip, shadowOf(main).nextStartedActivity.getStringExtra(VipActivityVF.FromWhere))
    }

    @Test
    fun tapOpensTheRecordScreenAndALockedVoiceTheSubscriptionNotice() {
        UsageData.INSTANCE.saveValue(UsageData.KEY_IS_VIP, false)
        grantPermissions()
        val main = openMain()
        // Takes the VIP page start queued at launch off the queue, so the next nextStartedActivity
        // call returns the start caused by the tap.
        shadowOf(main).nextStartedActivity
        // For this non-VIP user position 1 opens the subscription notice, while position 0
        // navigates inside the main activity to the record fragment.
        tap(main, 1)
        assertEquals(SubscriptionNoticeActivityVF::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        tap(main, 0)
        assertEquals(R.id.record_fragment, navController(main).currentDestination!!.id)
    }

    @Test
    fun firstLaunchOfAnAdUserShowsThePickUpPageWhichCloses() {
        // A non-organic user status makes the first launch chain the VIP page and then the pick-up
        // page; each next call follows one started activity and builds it.
        UsageData.INSTANCE.saveValue(UsageData.KEY_USER_STATUS, UsageData.USER_STATUS_NON_ORGANIC)
        val main = openMain()
        val vip = next(main, VipActivityVF::class.java).get()
        val pickUp = next(vip, PickUpActivityVF::class.java).get()
        pickUp.findViewById<android.view.View>(R.id.back_iv).performClick()
        // The back icon finishes the pick-up page.
        assertTrue(pickUp.isFinishing)
    }
}
