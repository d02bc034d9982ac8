/*
 * Marks the fragment as showing an ad, then asks AdsPlayManager to play an interstitial, passing
 * "organic_user_ad". The same cleanup runs whether the ad fails to play or reports that it is
 * hidden. adStarted is cleared, any waiting error message is shown, and a share navigation
 * deferred by GoToShareRunnable is carried out once the change-voice layout has faded. Successful
 * play and rewards trigger nothing here.
 */
package com.almefen.changer.ui.fragment

import androidx.navigation.Navigation
import com.almefen.changer.R
import com.almefen.changer.ads.ADListener
import com.almefen.changer.ads.AdsPlayManager
import com.almefen.changer.utils.Constants
import com.almefen.changer.utils.LogE

class InterstitialAdRunnable(private val fragment: RecordFragmentVF) : Runnable {
    override fun run() {
        // This is set before the ad is requested, so GoToShareRunnable defers navigation if
        // recognition finishes while the ad is up.
        fragment.adStarted = true
        AdsPlayManager.getInstance().playInterstitialAd(
            fragment.requireActivity(), object : ADListener {
                override fun onPlaySucceed() {

                }

                override fun onPlayFailed(errorMsg: String?) {
                    fragment.adStarted = false
                    // The waiting error in adWaitingErrorMessage and adWaitingErrorReason is shown
                    // only when the message is non-null and non-empty.
                    if (!fragment.adWaitingErrorMessage.isNullOrEmpty()) {
                        fragment.showErrorMessage(
                            fragment.adWaitingErrorMessage,
                            fragment.adWaitingErrorReason
                        )
                    }
                    if (fragment.adWaitingJumpToShare) {
                        // The flag is reset before navigating, so a later callback from this
                        // listener cannot navigate a second time.
                        fragment.adWaitingJumpToShare = false
                        fragment.hideChangeVoiceLayout {
                            LogE.log("onPlayFailed goToShare")
                            Navigation.findNavController(
                                fragment.requireActivity(),
                                R.id.fragment_container
                            )
                                .navigate(
                                    RecordFragmentVFDirections.actionRecordToShare(
                                        Constants.resultVideoPath,
                                        fragment.recordSize
                                    )
                                )
                        }
                    }
                }

                // This is the same cleanup as onPlayFailed, run when the ad reports that it is
                // hidden.
                override fun onHidden() {
                    LogE.log("onHidden")
                    fragment.adStarted = false
                    if (!fragment.adWaitingErrorMessage.isNullOrEmpty()) {
                        fragment.showErrorMessage(
                            fragment.adWaitingErrorMessage,
                            fragment.adWaitingErrorReason
                        )
                    }
                    if (fragment.adWaitingJumpToShare) {
                        fragment.adWaitingJumpToShare = false
                        fragment.hideChangeVoiceLayout {
                            LogE.log("onHidden goToShare")
                            Navigation.findNavController(
                                fragment.requireActivity(),
                                R.id.fragment_container
                            )
                                .navigate(
                                    RecordFragmentVFDirections.actionRecordToShare(
                                        Constants.resultVideoPath,
                                        fragment.recordSize
                                    )
                                )
                        }
                    }
                }

                override fun onReward() {

                }
            }, "organic_user_ad"
        )
    }
}
