/*
 * Plays back a recorded video at the aspect ratio given in the navigation arguments, and lets the
 * user save it to the gallery or share it through a system chooser. The lifecycle drives playback:
 * onViewCreated sizes and starts the VideoView, onPause stops it and shows the play icon, and
 * onResume restarts it and hides the icon again. The play icon is hidden while the video plays and
 * shown when playback completes or is stopped. The hardware back key and the back icon both go
 * through onBackPress, which uses a stored UsageData flag to decide between asking for a review
 * and navigating up.
 */
package com.almefen.changer.ui.fragment

import android.app.Dialog
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.VideoView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.play.core.review.ReviewManagerFactory
import com.almefen.changer.R
import com.almefen.changer.manager.UsageData
import com.almefen.changer.utils.Cache
import com.almefen.changer.utils.LogE

import java.io.File

class ShareFragmentVF : VFBaseFragment() {

    private var rateUsDialog: Dialog? = null

    companion object {
        fun newInstance(): ShareFragmentVF = ShareFragmentVF()
    }

    private lateinit var viewModel: ShareViewModel
    /**
     * Supplies recordSize, which picks the player's dimensions, and videoPath, which is used both
     * as a URI for playback and as a file path for sharing.
     */
    private val args: ShareFragmentVFArgs by navArgs()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ShareViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.share_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
    }

    /**
     * Moves the whole layout down by the supplied margin so that its content clears the notch.
     */
    override fun onNotchTopMarginChange(topMargin: Int) {
        val layout = requireView().findViewById<RelativeLayout>(R.id.base_layout)
        val params = layout.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = topMargin
    }

    override fun onResume() {
        super.onResume()

        // A view's key listener only receives events while that view holds focus, so focus is
        // requested first. Back is handled on ACTION_UP, while ACTION_DOWN falls through and
        // returns false.
        view?.let { v ->
            v.isFocusableInTouchMode = true
            v.requestFocus()
            v.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        onBackPress()
                        return@setOnKeyListener true
                    }
                }
                false
            }
        }

        // onPause calls stopPlayback, so resume() has to reopen the video before start() can play
        // it again.
        if (!requireView().findViewById<VideoView>(R.id.videoPlayer).isPlaying) {
            requireView().findViewById<VideoView>(R.id.videoPlayer).resume()
            requireView().findViewById<VideoView>(R.id.videoPlayer).start()

            requireView().findViewById<AppCompatImageView>(R.id.player_iv).visibility = View.GONE
        }
    }

    private fun onBackPress() {
        // The review prompt is shown only on the first back press
        if (UsageData.INSTANCE.getBoolValue(UsageData.KEY_RATE_US)) {
            Navigation.findNavController(requireActivity(), R.id.fragment_container).navigateUp()
        } else {
            // On the first press the screen stays open. The flag is saved afterwards, so the next
            // press navigates up whether or not the review flow actually appeared.
            showRateUsDialog()
            UsageData.INSTANCE.saveValue(UsageData.KEY_RATE_US, true)
        }
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<VideoView>(R.id.videoPlayer).stopPlayback()
        requireView().findViewById<AppCompatImageView>(R.id.player_iv).visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        rateUsDialog?.dismiss()
    }

    private fun setupView() {
        setupPlayer()
    }

    private fun setupPlayer() {
        val videoPlayer = requireView().findViewById<VideoView>(R.id.videoPlayer)
        val params = videoPlayer.layoutParams as ViewGroup.MarginLayoutParams

        // Width divided by height is below 1 in portrait. For example, a 1080x2340 screen gives
        // about 0.46.
        val screenRatio = ScreenUtils.getScreenWidth().toFloat() / ScreenUtils.getScreenHeight()
        when (args.recordSize) {
            // The square takes the shorter screen side. For example, a 1080x2340 portrait screen
            // gives a 1080x1080 player.
            RecordSize.RATIO_1_1 -> {
                if (screenRatio > 1) {
                    params.width = ScreenUtils.getScreenHeight()
                    params.height = params.width
                } else {
                    params.width = ScreenUtils.getScreenWidth()
                    params.height = params.width
                }
                params.bottomMargin = SizeUtils.dp2px(56f)
            }
            RecordSize.RATIO_3_4 -> {
                // The side that limits the size is chosen by comparing ratios. On a 1080x1920
                // screen (0.5625) the player is 1080x1440. On a 1200x1400 screen (about 0.857) it
                // is 1050x1400.
                if (screenRatio > 3 / 4f) {
                    params.width = (ScreenUtils.getScreenHeight() / 4f * 3f).toInt()
                    params.height = ScreenUtils.getScreenHeight()
                } else {
                    params.width = ScreenUtils.getScreenWidth()
                    params.height = (ScreenUtils.getScreenWidth() / 3f * 4f).toInt()
                }
                // Both cropped ratios keep 56dp free at the bottom, while full screen uses no
                // margin.
                params.bottomMargin = SizeUtils.dp2px(56f)
            }
            RecordSize.RATIO_FULL -> {
                params.width = ScreenUtils.getScreenWidth()
                params.height = ScreenUtils.getScreenHeight()
                params.bottomMargin = 0
            }
        }
        videoPlayer.layoutParams = params

        videoPlayer.setVideoURI(Uri.parse(args.videoPath))
        videoPlayer.start()

        requireView().findViewById<AppCompatImageView>(R.id.player_iv).visibility = View.GONE

        // When the video ends, the play icon is shown again so the user can replay it.
        requireView().findViewById<VideoView>(R.id.videoPlayer)
            .setOnCompletionListener { _: MediaPlayer? ->
                requireView().findViewById<AppCompatImageView>(R.id.player_iv).visibility = View.VISIBLE
            }
        requireView().findViewById<AppCompatImageView>(R.id.player_iv).setOnClickListener {
            requireView().findViewById<VideoView>(R.id.videoPlayer).resume()
            requireView().findViewById<VideoView>(R.id.videoPlayer).start()

            requireView().findViewById<AppCompatImageView>(R.id.player_iv).visibility = View.GONE
        }

        requireView().findViewById<AppCompatImageView>(R.id.back_iv).setOnClickListener {
            onBackPress()
        }

        requireView().findViewById<AppCompatImageView>(R.id.save_iv).setOnClickListener {
            // The button is disabled only while the save2Gallery call runs. The done toast appears
            // once that call returns.
            requireView().findViewById<AppCompatImageView>(R.id.save_iv).isEnabled = false
            Cache.save2Gallery(args.videoPath)
            requireView().findViewById<AppCompatImageView>(R.id.save_iv).isEnabled = true
            showDoneMessage()
        }

        requireView().findViewById<AppCompatImageView>(R.id.more_iv).setOnClickListener {
            try {
                val file = File(args.videoPath)
                // The authority is the package name plus ".fileProvider", so a FileProvider has to
                // be declared with exactly that authority.
                val uri = FileProvider.getUriForFile(
                    requireContext(), AppUtils.getAppPackageName() + ".fileProvider", file
                )
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.type = "video/*"
                startActivity(Intent.createChooser(intent, resources.getText(R.string.share_to)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun showRateUsDialog() {
        // requestReviewFlow completes asynchronously. Only a successful request launches the
        // review UI, and the outcome of that launch is not observed.
        val manager = ReviewManagerFactory.create(requireContext())
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                manager.launchReviewFlow(requireActivity(), reviewInfo)
            } else {
                LogE.log("// There was some problem, continue regardless of the result.")
            }
        }
    }

    private fun showDoneMessage() {
        // The toast is posted to the main thread, centred, with long duration, and shows the
        // inflated toast_done layout.
        requireActivity().runOnUiThread {
            ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).setDurationIsLong(true)
                .show(layoutInflater.inflate(R.layout.toast_done, null))
        }
    }

}
