/*
 * Robolectric tests of the launch screen's config sync. Each test first deletes or seeds the
 * cached config files at tempFile paths, then starts LaunchActivityVF and idles the main looper
 * until it finishes. It then checks which celebrities, prices and ad placements the
 * GiftbossManager singleton holds, and what ended up on disk. One test hand-writes a cards file to
 * check that multibyte text is read back whole. Another points the config server property at a
 * local port where fetching fails, so the bundled configs must be used, and restores the property
 * in finally.
 */
package com.almefen.changer

import com.almefen.changer.giftboss.GiftbossManager
import com.almefen.changer.ui.LaunchActivityVF
import com.almefen.changer.ui.MainActivityVF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {

    /**
     * Maps the celebrities of the shared GiftbossManager singleton to their names in order, so the
     * result reflects whichever config the manager last loaded, whether fetched, bundled or read
     * from the cached file.
     */
    private fun celebrityNames() = GiftbossManager.getInstance().giftCardsConfig.celebrities.map { it.celebrityName }

    @Test
    fun launchFetchesTheConfigAndOpensTheMainPage() {
        // Deleting the cached cards file makes the launch fetch instead of reusing a saved config;
        // the later check that the file mentions Elena proves the fetched config was written back.
        File(tempFile("TEMP_CARD_CONFIG_FILE")).delete()
        val launch = start(LaunchActivityVF::class.java).get()
        idleUntil { launch.isFinishing }
        next(launch, MainActivityVF::class.java)
        assertEquals(listOf("Elena", "Felix", "Grace"), celebrityNames())
        assertEquals("19.99", GiftbossManager.getInstance().giftShopConfig.subNormalOneYearPrice)
        assertTrue(File(tempFile("TEMP_CARD_CONFIG_FILE")).readText().contains("Elena"))
        assertTrue(File(tempFile("TEMP_ADS_DISPLAY_CONFIG_FILE")).readText().contains("server-interstitial"))

        // Once synced, a fetch answers at once, and only once.
        var answers = 0
        GiftbossManager.getInstance().fetchConfig { answers++ }
        // Twenty rounds of idling plus 50 ms sleep give about a second for a second, late answer
        // to show up before the count is checked.
        repeat(20) { idle(); Thread.sleep(50) }
        assertEquals(1, answers)
    }

    @Test
    fun aSavedCardsConfigIsReadBackWhole() {
        // Its 2-byte characters straddle the 256-byte chunks the file is read in.
        val name = "x" + "\u00e9".repeat(150)
        // The JSON prefix before the name is 34 bytes, so x sits at byte 34 and each two-byte é
        // starts at an odd offset from 35; the é at bytes 255 and 256 is the one split by the
        // first chunk boundary.
        File(tempFile("TEMP_CARD_CONFIG_FILE")).writeText("{\"celebrities\":[{\"celebrityName\":\"$name\"}]}")
        assertEquals(listOf(name), celebrityNames())
    }

    @Test
    fun launchWithTheServerDownUsesTheBundledConfigs() {
        File(tempFile("TEMP_CARD_CONFIG_FILE")).delete()
        File(tempFile("TEMP_ADS_DISPLAY_CONFIG_FILE")).delete()
        val url = System.getProperty("config.server.url")
        // Points the config server at a local port where the fetch is expected to fail; finally
        // restores the previous value so later tests reach the normal server.
        System.setProperty("config.server.url", "http://127.0.0.1:9")
        try {
            val launch = start(LaunchActivityVF::class.java).get()
            idleUntil { launch.isFinishing }
            // The launch must still move on to MainActivityVF when the fetch fails.
            assertEquals(MainActivityVF::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
        } finally {
            System.setProperty("config.server.url", url)
        }
        // Four celebrities, against the three the server sends, show that the bundled cards config
        // was loaded; the ads config likewise carries the bundled placement id.
        assertEquals(listOf("Alice", "Bruno", "Carla", "Dario"), celebrityNames())
        assertEquals("bundled-interstitial",
            GiftbossManager.getInstance().adsDisplayConfig.placement_config.interstitialConfigs[0].placementId)
        // Falling back to the bundled config leaves nothing in the cache file.
        assertFalse(File(tempFile("TEMP_CARD_CONFIG_FILE")).exists())
    }
}
