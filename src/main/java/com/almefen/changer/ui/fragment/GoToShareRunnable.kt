/*
 * Runs when recognition succeeds: it logs the voice name with the whole seconds waited, then leads
 * to the share screen with the result video path and record size. VIP or ad users go there at
 * once, after the waiting dialog is hidden. For other users, a stored timeout a minute or more old
 * is cleared first. Navigation is then deferred while an interstitial ad plays, or done after the
 * change-voice layout fades out.
 */
package com.almefen.changer.ui.fragment

import androidx.navigation.Navigation
import com.almefen.changer.R
import com.almefen.changer.manager.UsageData
import com.almefen.changer.utils.Constants
import com.almefen.changer.utils.EventLogger
import com.almefen.changer.utils.LogE

class GoToShareRunnable(private val fragment: RecordFragmentVF, private val voiceName: String) :
    Runnable {
    override fun run() {
        // Integer division truncates, so a wait of 2,500 ms is logged as 2.
        EventLogger.recognitionSucceed(
            voiceName,
            (System.currentTimeMillis() - fragment.waitingStartTime) / 1000
        )
        if (fragment.isVipOrAdUser()) {
            fragment.hideWaitingDialog()
            Navigation.findNavController(fragment.requireActivity(), R.id.fragment_container)
                .navigate(
                    RecordFragmentVFDirections.actionRecordToShare(
                        Constants.resultVideoPath,
                        fragment.recordSize
                    )
                )
        } else {
            val lastCheckTimeout = UsageData.INSTANCE.getLongValue(UsageData.KEY_LAST_CHECK_TIMEOUT)
            // Reset the stored timeout once a minute has passed
            if (lastCheckTimeout > 0 && System.currentTimeMillis() - lastCheckTimeout >= RecordFragmentVF.ONE_MINUTE) {
                UsageData.INSTANCE.saveValue(UsageData.KEY_LAST_CHECK_TIMEOUT, 0L)
            }
            // While an ad plays, only the flag is set. InterstitialAdRunnable's hidden or failed
            // callback carries out the navigation later.
            if (fragment.adStarted) {
                LogE.log("changeVoice adWaitingJumpToShare")
                fragment.adWaitingJumpToShare = true
            } else {
                fragment.hideChangeVoiceLayout {
                    LogE.log("changeVoice goToShare")
                    Navigation.findNavController(fragment.requireActivity(), R.id.fragment_container)
                        .navigate(
                            RecordFragmentVFDirections.actionRecordToShare(
                                Constants.resultVideoPath,
                                fragment.recordSize
                            )
                        )
                }
            }
        }
    }
}
