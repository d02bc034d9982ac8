/*
 * Runs a camera screen that records a video with a live GL filter, turns the speech in it into a
 * chosen voice, and moves on to a share screen with the rebuilt clip. The record button starts and
 * stops a GPUCameraRecorder. Its file-ready callback starts a poller that shows a waiting dialog
 * (VIP or ad users) or a change-voice layout (everyone else) and begins recognition on the
 * extracted audio. changeVoice then runs a background chain that requests the changed voice, adds
 * leading silence, mutes the video, muxes the two, and hands off to goToShare, which may first
 * play an interstitial. The fields waitingTimeOut, adWaitingJumpToShare, adStarted and
 * adWaitingErrorMessage are shared by the one-minute timeout handler, error reporting and the ad
 * flow, and they decide which of them gets to act. The camera has to be released before it is
 * rebuilt; setUpCamera does this for every size, lens or lifecycle change.
 */
package com.almefen.changer.ui.fragment

import android.animation.Animator
import android.app.Dialog
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.daasuu.gpuv.camerarecorder.CameraRecordListener
import com.daasuu.gpuv.camerarecorder.GPUCameraRecorder
import com.daasuu.gpuv.camerarecorder.GPUCameraRecorderBuilder
import com.daasuu.gpuv.camerarecorder.LensFacing
import com.daasuu.gpuv.egl.filter.GlFilter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.almefen.changer.CustomApplication
import com.almefen.changer.R
import com.almefen.changer.ads.AdsPlayManager
import com.almefen.changer.manager.CmdTools
import com.almefen.changer.manager.RecognitionHelper
import com.almefen.changer.manager.RefreshTokenCallback
import com.almefen.changer.manager.RequestHelper
import com.almefen.changer.manager.StreamRecognitionCallback
import com.almefen.changer.manager.UsageData
import com.almefen.changer.models.CelebrityModel
import com.almefen.changer.models.FilterModel
import com.almefen.changer.models.SentencesModel
import com.almefen.changer.ui.view.SampleCameraGLView
import com.almefen.changer.ui.view.VideoRecordButton
import com.almefen.changer.utils.Cache
import com.almefen.changer.utils.Constants
import com.almefen.changer.utils.EventLogger
import com.almefen.changer.utils.LogE
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Many members are public because helper objects outside this class get the fragment itself, for
 * example RecordSizeClickListener(this), ShowTimeOutLayoutRunnable(this) and the recognition
 * callback.
 */
class RecordFragmentVF : VFBaseFragment() {

    /**
     * selectedModel from the navigation arguments seeds celebrityModel and is passed on again when
     * the permissions screen is opened.
     */
    private val args: RecordFragmentVFArgs by navArgs()
    lateinit var viewModel: RecordViewModel
    /**
     * A null value means no voice is chosen; the record button's onCheck then shows an error and
     * navigates up instead of recording.
     */
    var celebrityModel: CelebrityModel?= null
    /**
     * When true, goToShare rebuilds the camera and clears the flag just before it navigates.
     */
    var switchCamera: Boolean= false
    /**
     * Built from the chosen celebrity in setupData. Its timing fields set the length of the
     * leading silence, and it is cleared after muxing and after every reported error.
     */
    var sentencesModel: SentencesModel?= null
    /**
     * Created in onCreateView and released in the ON_DESTROY observer, so it lives as long as the
     * fragment, not just its resumed state.
     */
    lateinit var recognitionHelper: RecognitionHelper
    private var lensFacing= LensFacing.FRONT
    /**
     * Null from a releaseCamera until the next build. Every use goes through ?., so start, stop or
     * filter calls made in that gap are ignored.
     */
    var gpuCameraRecorder: GPUCameraRecorder?= null
    lateinit var recordSize: RecordSize
    /**
     * Fixed output width in pixels; each aspect choice in changeRecordSize derives only the height
     * from it.
     */
    private var videoWidth = 600
    /**
     * Starts square and is replaced by changeRecordSize before the first recorder is built.
     */
    var videoSize = Size(videoWidth, videoWidth)
    /**
     * Matches the on-screen preview frame in pixels; it stays 0×0 until changeRecordSize sets it.
     */
    private var cameraSize = Size(0, 0)
    var sampleGLView: SampleCameraGLView?= null
    var selectedFilter: FilterModel?= null
    var countDownTimer: TimeCountDown?= null
    /**
     * Handle of the polling interval started in recordCompleteWaitingFileReady; it is disposed
     * when a new poll starts, when the file shows up, and in ON_DESTROY.
     */
    var recordCompleteWaitingFileReadySubscribe: Disposable?= null
    /**
     * Volatile because the poller's ticks read and clear it on a different thread from the one
     * that sets it.
     */
    @Volatile
    var waitingVideoFileReady= false
    /**
     * Lateinit and only built at the end of setupViews, so showWaitingDialog and the ON_RESUME
     * check depend on setupViews having run.
     */
    private lateinit var waitingDialog: Dialog
    private var bottomSheetDialog: BottomSheetDialog?= null
    var searchResultAdapter: CelebrityAdapter?= null
    /**
     * Set each time a waiting UI appears; showErrorMessage reports the whole seconds elapsed since
     * then.
     */
    var waitingStartTime = 0L
    /**
     * Zero until onRecordStart fires. onError reports only when it is above zero and then resets
     * it, so one failure is reported once.
     */
    var recordingBeginTime= 0L
    /**
     * Set when the one-minute wait expires. The recognition callback and every step of
     * compileVideoAudioFiles check it and stop quietly, and hideWaitingDialog clears it.
     */
    var waitingTimeOut= false
    // Fires when waiting takes too long; reports a network error unless share is already pending or an error is queued
    var handler= Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            if (!adWaitingJumpToShare) {
                if (adWaitingErrorMessage.isEmpty()) {
                    waitingTimeOut= true
                    // Goes through the Int overload, so for users who are neither VIP nor ad users
                    // a stored timeout stamp a minute old or older is reset before the message is
                    // shown.
                    showErrorMessage(R.string.bad_network, R.string.bad_network)
                }
            }
            return true
        }
    })
    /**
     * True once the finished clip is on its way to share (ad started or hideAfterAd ran). It
     * silences the timeout handler and is reset whenever a new wait begins.
     */
    var adWaitingJumpToShare= false
    /**
     * An error held back while adStarted is true. Any non-empty value stops the timeout handler
     * from reporting its own network error.
     */
    var adWaitingErrorMessage= ""
    var adWaitingErrorReason= ""
    /**
     * While true, showErrorMessage stores the error in the two fields above and shows nothing.
     */
    var adStarted= false
    /**
     * Carries the 500 ms delayed navigation posted by goToShare. It is cleared in ON_DESTROY so
     * that navigation cannot fire on a destroyed fragment.
     */
    var delayHandler= Handler()

    /**
     * Pushes the whole layout below the notch by changing the top margin on the layout's existing
     * params object.
     */
    override fun onNotchTopMarginChange(topMargin: Int) {
        val baseLayout: RelativeLayout= requireView().findViewById(R.id.base_layout)
        val layoutParams= baseLayout.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin= topMargin
    }

    /**
     * The view model and recognition helper are created before the view exists, so both are ready
     * when onViewCreated and the lifecycle observer use them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewModel= ViewModelProvider(this).get(RecordViewModel::class.java)
        recognitionHelper= RecognitionHelper(requireContext())
        return inflater.inflate(R.layout.record_fragment, container, false)
    }

    /**
     * The order matters. setupData needs the view for the avatar, and changeRecordSize builds the
     * first recorder and preview size before setupViews wires the listeners and builds the waiting
     * dialog.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupData()
        changeRecordSize(RecordSize.RATIO_FULL)
        setupViews()
    }

    /**
     * Needs a non-null voiceFontName and deploymentId on the chosen model, because both are read
     * with !!. With no model, sentencesModel stays null and changeVoice later does nothing.
     */
    private fun setupData() {
        celebrityModel= args.selectedModel
        celebrityModel?.let {
            sentencesModel= SentencesModel(it.voiceFontName!!, it.deploymentId!!)
        }
        celebrityModel?.let {
            Glide.with(requireContext())
                .load(it.celebrityAvatarPath)
                .centerInside()
                .circleCrop()
                .into(requireView().findViewById<AppCompatImageView>(R.id.avatar_iv))
        }
    }

    private fun setupViews() {
        // The gradient's end point estimates the text width as textSize times the character count;
        // for example, "00:00" at a text size of 40 px gives a 200 px span.
        val textPaint = requireView().findViewById<TextView>(R.id.count_down_time).paint
        val textWidth: Float = requireView().findViewById<TextView>(R.id.count_down_time).paint.textSize * requireView().findViewById<TextView>(R.id.count_down_time).text.length
        val lg = LinearGradient(
            0f, 0f, textWidth, 0f,
            Color.parseColor("#E84050"), Color.parseColor("#E739D4"),
            Shader.TileMode.CLAMP
        )
        textPaint.shader = lg
        requireView().findViewById<TextView>(R.id.count_down_time).invalidate()

        // This observer is added while the fragment is already created, so the lifecycle replays
        // ON_CREATE to it at once and clearFiles runs right away.
        lifecycle.addObserver(object : LifecycleObserver {

            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun onCreate() {
                clearFiles()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                fullScreen(requireView().findViewById(R.id.base_layout))
                // Without permissions it sends the user to the permissions screen and passes the
                // same celebrity along; otherwise it rebuilds the camera that ON_STOP released.
                if (!PermissionsFragment.hasPermissions(requireContext())) {
                    Navigation.findNavController(requireActivity(), R.id.fragment_container)
                        .navigate(RecordFragmentVFDirections.actionToPermissions(args.selectedModel))
                } else {
                    setUpCamera()
                }
                // For VIP users, a video left from before the pause whose dialog is not up gets
                // its wait and recognition restarted.
                if (UsageData.INSTANCE.isVip() && File(Constants.videoPath).exists() && !waitingDialog.isShowing) {
                    showWaitingDialog()
                    recognitionByGoogleWithAudio()
                }
                // Refreshes the search grid so the lock and selection tags reflect any change made
                // while the fragment was paused.
                searchResultAdapter?.notifyDataSetChanged()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onStop() {
                // Releasing on stop frees the camera for other apps; ON_RESUME builds it again.
                releaseCamera()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                recognitionHelper.release()
                clearFiles()
                hideWaitingDialog()
                countDownTimer?.cancel()
                if (recordCompleteWaitingFileReadySubscribe != null && recordCompleteWaitingFileReadySubscribe?.isDisposed == false) {
                    recordCompleteWaitingFileReadySubscribe?.dispose()
                }
                waitingVideoFileReady= false
                handler.removeCallbacksAndMessages(null)
                delayHandler.removeCallbacksAndMessages(null)
            }
        })

        requireView().findViewById<AppCompatImageView>(R.id.back_iv).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                Navigation.findNavController(requireActivity(), R.id.fragment_container).navigateUp()
            }
        })

        // The size button's behaviour lives in RecordSizeClickListener, which gets this fragment.
        requireView().findViewById<AppCompatImageView>(R.id.record_size_iv).setOnClickListener(RecordSizeClickListener(this))

        requireView().findViewById<AppCompatImageView>(R.id.camera_switch_iv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Releases the recorder, flips the lens and builds the new recorder with it.
                releaseCamera()

                lensFacing = if (lensFacing == LensFacing.BACK) LensFacing.FRONT else LensFacing.BACK
                setUpCamera()
            }
        })

        requireView().findViewById<RelativeLayout>(R.id.voice_change_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showSearchDialog()
            }
        })

        // Recording writes to Constants.videoPath; stopping leads to the recorder's
        // onVideoFileReady, which continues in recordCompleteWaitingFileReady.
        requireView().findViewById<VideoRecordButton>(R.id.voice_record_btn).setRecordListener(object : VideoRecordButton.OnRecordStatusChangeListener {
            override fun onStart() {
                LogE.log("setRecordListener onStart")
                EventLogger.recognitionStart()
                gpuCameraRecorder?.start(Constants.videoPath)
            }

            override fun onFinish(millisecond: Long) {
                LogE.log("setRecordListener onFinish")
                gpuCameraRecorder?.stop()
            }

            // Returns false, refusing to record, in two cases: no voice is selected (error, then
            // navigate up), or a user who is neither VIP nor ad user has no interstitial ready
            // while needShowTimeoutLayout agrees, in which case the timeout layout is shown. In
            // every other case it returns true.
            override fun onCheck(): Boolean {
                if (celebrityModel == null) {
                    showErrorMessage(R.string.no_select_notice, R.string.no_select_notice)
                    Navigation.findNavController(requireActivity(), R.id.fragment_container).navigateUp()
                    return false
                }
                if (!isVipOrAdUser()) {
                    if (!AdsPlayManager.getInstance().isInterstitialReady) {
                        EventLogger.noAd()
                        if (needShowTimeoutLayout()) {
                            requireActivity().runOnUiThread(ShowTimeOutLayoutRunnable(this@RecordFragmentVF))
                            return false
                        }
                    }
                }
                return true
            }
        })

        // Shows or hides the filter panel together with the overlay that dismisses it when tapped.
        requireView().findViewById<AppCompatImageView>(R.id.voice_filter_iv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (requireView().findViewById<View>(R.id.filter_click_view).visibility == View.VISIBLE) {
                    requireView().findViewById<View>(R.id.filter_click_view).visibility= View.GONE
                    requireView().findViewById<LinearLayout>(R.id.filter_layout).visibility = View.GONE
                } else {
                    requireView().findViewById<View>(R.id.filter_click_view).visibility= View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.filter_layout).visibility = View.VISIBLE
                }
            }
        })

        // The "none" entry clears the selection, redraws the list so no tick shows, and puts a
        // plain GlFilter on the recorder.
        requireView().findViewById<RelativeLayout>(R.id.none_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selectedFilter= null
                requireView().findViewById<RecyclerView>(R.id.filter_rv).adapter?.notifyDataSetChanged()
                gpuCameraRecorder?.setFilter(GlFilter())
            }
        })

        requireView().findViewById<View>(R.id.filter_click_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<View>(R.id.filter_click_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.filter_layout).visibility = View.GONE
            }
        })

        val filterAdapter= FilterAdapter()
        requireView().findViewById<RecyclerView>(R.id.filter_rv).adapter= filterAdapter
        requireView().findViewById<RecyclerView>(R.id.filter_rv).layoutManager= LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // FilterItemDecoration gets the adapter itself, so its spacing can depend on the adapter's
        // items.
        requireView().findViewById<RecyclerView>(R.id.filter_rv).addItemDecoration(FilterItemDecoration(filterAdapter))

        // The dialog cannot be dismissed by back or outside taps, so only hideWaitingDialog
        // removes it. It is fullscreen with a transparent background behind its own layout.
        waitingDialog= Dialog(requireContext())
        waitingDialog.setCancelable(false)
        waitingDialog.setCanceledOnTouchOutside(false)
        waitingDialog.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        waitingDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        waitingDialog.setContentView(R.layout.dialog_recording_waiting)
    }

    /**
     * Both kinds of user skip ads and see the waiting dialog rather than the change-voice layout.
     * This is checked again at each step instead of being cached.
     */
    fun isVipOrAdUser() : Boolean {
        return UsageData.INSTANCE.isVip() || UsageData.INSTANCE.isAdUser()
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread, and it does
     * nothing if the dialog is already up. The window is not focusable while it is shown and given
     * immersive flags, then focus is restored, so the bars stay hidden.
     */
    fun showWaitingDialog() {
        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                if (!waitingDialog.isShowing) {
                    waitingDialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    )
                    waitingDialog.show()
                    waitingDialog.window?.decorView?.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LOW_PROFILE)
                    waitingDialog.window?.clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    )
                    // Each show restarts the single 60-second timeout: pending messages are
                    // dropped first so only one timer is live, and no share is pending yet.
                    waitingStartTime= System.currentTimeMillis()
                    waitingTimeOut= false
                    adWaitingJumpToShare= false
                    handler.removeCallbacksAndMessages(null)
                    handler.sendEmptyMessageDelayed(0, ONE_MINUTE)
                }
            }
        })
    }

    /**
     * The timeout is cancelled and the flag cleared at once on the calling thread; only the
     * dismissal waits for the UI thread.
     */
    fun hideWaitingDialog() {
        handler.removeCallbacksAndMessages(null)
        waitingTimeOut= false
        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                if (waitingDialog.isShowing) {
                    waitingDialog.dismiss()
                }
            }
        })
    }

    /**
     * Decides whether to show the wait-for-ad layout. It returns false if the layout is already
     * showing, and false on the very first recording, which it records. If a stamp is stored, it
     * returns true only within one minute of it (stamp 30 s old gives true, 90 s old gives false).
     * If the stamp is 0, it stores the current time and returns true.
     */
    private fun needShowTimeoutLayout(): Boolean {
        if (requireView().findViewById<RelativeLayout>(R.id.timeout_layout).visibility == View.VISIBLE) {
            return false
        }
        if (!UsageData.INSTANCE.getBoolValue(UsageData.KEY_HAS_FIRST_RECORDED)) {
            UsageData.INSTANCE.saveValue(UsageData.KEY_HAS_FIRST_RECORDED, true)
            return false
        }
        val lastCheckTimeout= UsageData.INSTANCE.getLongValue(UsageData.KEY_LAST_CHECK_TIMEOUT)
        if (lastCheckTimeout > 0L) {
            return System.currentTimeMillis() - lastCheckTimeout < ONE_MINUTE
        }
        UsageData.INSTANCE.saveValue(UsageData.KEY_LAST_CHECK_TIMEOUT, System.currentTimeMillis())
        return true
    }

    /**
     * Fades the layout in over 200 ms, starts a one-minute countdown when the fade begins, and
     * stamps the current time so needShowTimeoutLayout treats the next minute as the wait period.
     */
    private fun showTimeOutLayout() {
        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                if (requireView().findViewById<RelativeLayout>(R.id.timeout_layout).visibility == View.VISIBLE) {
                    return
                }
                requireView().findViewById<RelativeLayout>(R.id.timeout_layout).visibility= View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.timeout_layout).alpha= 0f
                requireView().findViewById<RelativeLayout>(R.id.timeout_layout).animate()
                    .alpha(1f)
                    .setDuration(200L)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationStart(animation: Animator?) {
                            countDownTimer= TimeCountDown(ONE_MINUTE, 1000)
                            countDownTimer?.start()
                        }
                    })
                    .start()
                UsageData.INSTANCE.saveValue(UsageData.KEY_LAST_CHECK_TIMEOUT, System.currentTimeMillis())
            }
        })
    }

    /**
     * Fades out over 200 ms; a layout that is already gone is left alone and the countdown keeps
     * its state.
     */
    fun hideTimeOutLayout() {
        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                if (requireView().findViewById<RelativeLayout>(R.id.timeout_layout).visibility == View.GONE) {
                    return
                }
                requireView().findViewById<RelativeLayout>(R.id.timeout_layout).animate()
                    .alpha(0f)
                    .setDuration(200L)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            // The countdown is cancelled only once the fade-out has finished. The
                            // view is gone if the screen was left during the fade.
                            countDownTimer?.cancel()
                            view?.findViewById<RelativeLayout>(R.id.timeout_layout)?.visibility= View.GONE
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationStart(animation: Animator?) {
                        }
                    })
                    .start()
            }
        })
    }

    /**
     * The counterpart of showWaitingDialog for users who are neither VIP nor ad users. It restarts
     * the same one-minute timeout and share flag, but only the first time the layout becomes
     * visible.
     */
    fun showChangeVoiceLayout() {
        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                if (requireView().findViewById<RelativeLayout>(R.id.change_voice_layout).visibility == View.VISIBLE) {
                    return
                }
                requireView().findViewById<RelativeLayout>(R.id.change_voice_layout).visibility= View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.change_voice_layout).alpha= 0f
                requireView().findViewById<RelativeLayout>(R.id.change_voice_layout).animate()
                    .alpha(1f)
                    .setDuration(200L)
                    .setListener(null)
                    .start()
                waitingStartTime= System.currentTimeMillis()
                waitingTimeOut= false
                adWaitingJumpToShare= false
                handler.removeCallbacksAndMessages(null)
                handler.sendEmptyMessageDelayed(0, ONE_MINUTE)
            }
        })
    }

    /**
     * animationEnd runs only after a full fade-out. If the layout is already gone the method
     * returns early and animationEnd is never called.
     */
    fun hideChangeVoiceLayout(animationEnd: () -> Unit) {
        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                if (requireView().findViewById<RelativeLayout>(R.id.change_voice_layout).visibility == View.GONE) {
                    return
                }
                requireView().findViewById<RelativeLayout>(R.id.change_voice_layout).animate()
                    .alpha(0f)
                    .setDuration(200L)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            // Neither runs if the screen was left during the fade.
                            val root= view ?: return
                            root.findViewById<RelativeLayout>(R.id.change_voice_layout).visibility= View.GONE
                            animationEnd()
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationStart(animation: Animator?) {
                        }
                    })
                    .start()
            }
        })

    }

    /**
     * Sizes the preview frame and output video for an aspect choice. On a 1080×1920 portrait
     * screen (ratio 0.5625), 1:1 gives a 1080×1080 frame with 600×600 video, 3:4 gives 1080×1440
     * with 600×800, and full gives 1080×1920 with a 600×1066 video. In landscape, 1:1 uses the
     * screen height for its side.
     */
    fun changeRecordSize(item: RecordSize) {
        recordSize= item

        val wrapView= requireView().findViewById<FrameLayout>(R.id.wrap_view)
        val layoutParams= wrapView.layoutParams as ViewGroup.MarginLayoutParams
        val screenRatio: Float= ScreenUtils.getScreenWidth().toFloat() / ScreenUtils.getScreenHeight()
        when (item) {
            RecordSize.RATIO_1_1 -> {
                requireView().findViewById<AppCompatImageView>(R.id.record_size_iv).setImageResource(R.mipmap.record_size_1_1)
                if (screenRatio > 1) {
                    layoutParams.width= ScreenUtils.getScreenHeight()
                    layoutParams.height= layoutParams.width
                } else {
                    layoutParams.width= ScreenUtils.getScreenWidth()
                    layoutParams.height= layoutParams.width
                }
                videoSize= Size(videoWidth, videoWidth)
                layoutParams.bottomMargin= SizeUtils.dp2px(56f)
                val voiceTv= requireView().findViewById<AppCompatTextView>(R.id.voice_text)
                val voiceTvLayoutParams= voiceTv.layoutParams as ViewGroup.MarginLayoutParams
                voiceTvLayoutParams.bottomMargin= SizeUtils.dp2px(40f)
            }
            RecordSize.RATIO_3_4 -> {
                requireView().findViewById<AppCompatImageView>(R.id.record_size_iv).setImageResource(R.mipmap.record_size_3_4)
                // A screen wider than 3:4 is limited by its height; a narrower one is limited by
                // its width and its height is derived from it.
                if (screenRatio > 3f / 4f) {
                    layoutParams.width= (ScreenUtils.getScreenHeight() / 4f * 3f).toInt()
                    layoutParams.height= ScreenUtils.getScreenHeight()
                } else {
                    layoutParams.width= ScreenUtils.getScreenWidth()
                    layoutParams.height= (ScreenUtils.getScreenWidth() / 3f * 4f).toInt()
                }
                videoSize= Size(videoWidth, (videoWidth / 3f * 4f).toInt())
                layoutParams.bottomMargin= SizeUtils.dp2px(56f)
                val voiceTv= requireView().findViewById<AppCompatTextView>(R.id.voice_text)
                val voiceTvLayoutParams= voiceTv.layoutParams as ViewGroup.MarginLayoutParams
                voiceTvLayoutParams.bottomMargin= SizeUtils.dp2px(80f)
            }
            RecordSize.RATIO_FULL -> {
                requireView().findViewById<AppCompatImageView>(R.id.record_size_iv).setImageResource(R.mipmap.record_size_full)
                layoutParams.width= ScreenUtils.getScreenWidth()
                layoutParams.height= ScreenUtils.getScreenHeight()
                // the encoder needs an even height
                val videoHeight= if ((videoWidth / screenRatio).toInt() % 2 == 0) {
                    (videoWidth / screenRatio).toInt()
                } else {
                    (videoWidth / screenRatio).toInt() + 1
                }
                videoSize= Size(videoWidth, videoHeight)
                layoutParams.bottomMargin= 0
                val voiceTv= requireView().findViewById<AppCompatTextView>(R.id.voice_text)
                val voiceTvLayoutParams= voiceTv.layoutParams as ViewGroup.MarginLayoutParams
                voiceTvLayoutParams.bottomMargin= SizeUtils.dp2px(200f)
            }
            else -> {
            }
        }
        // The camera is asked for the preview frame's own pixel size, and the recorder is rebuilt
        // straight away so both new sizes take effect.
        cameraSize= Size(layoutParams.width, layoutParams.height)
        requireView().findViewById<FrameLayout>(R.id.wrap_view).layoutParams= layoutParams
        setUpCamera()
    }

    /**
     * Each call creates a new GL view and adds it to the preview frame; releaseCamera removes the
     * old one.
     */
    private fun setUpCameraView() {
        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                sampleGLView = SampleCameraGLView(requireContext())
                requireView().findViewById<FrameLayout>(R.id.wrap_view).addView(sampleGLView)
            }
        })
    }

    fun setUpCamera() {
        // The previous recorder and its GL view are released first, so only one holds the camera.
        releaseCamera()
        setUpCameraView()
        // The recorder renders into the current GL view. Its listener links the recording to the
        // rest of the flow: start time on start, the file poller on file-ready, and error
        // reporting on failure.
        gpuCameraRecorder= GPUCameraRecorderBuilder(requireActivity(), sampleGLView)
            .cameraRecordListener(object : CameraRecordListener {
                override fun onGetFlashSupport(flashSupport: Boolean) {
                }

                override fun onVideoFileReady() {
                    recordCompleteWaitingFileReady()
                }

                override fun onRecordComplete() {
                    LogE.log("onRecordComplete")
                }

                override fun onRecordStart() {
                    LogE.log("onRecordStart")
                    recordingBeginTime= System.currentTimeMillis()
                }

                // Errors before any recording has started are ignored; after one is reported the
                // start time is reset, so later errors stay silent until the next recording.
                override fun onError(exception: Exception?) {
                    if (recordingBeginTime > 0) {
                        val error= CustomApplication.context.getString(R.string.service_error)
                        val reason= exception?.message ?: "unknown"
                        showErrorMessage(error, reason)
                        recordingBeginTime= 0L
                    }
                }

                override fun onCameraThreadFinish() {
                }

            })
            .videoSize(videoSize.width, videoSize.height)
            .cameraSize(cameraSize.width, cameraSize.height)
            .lensFacing(lensFacing)
            .build()

        // A chosen filter survives rebuilds after size, lens or resume changes because it is
        // applied again to each new recorder.
        selectedFilter?.let {
            gpuCameraRecorder?.setFilter(it.filter)
        }
    }

    /**
     * Pauses the GL view, stops and releases the recorder, then drops both references; each step
     * is skipped when nothing is built, so extra calls do no harm.
     */
    private fun releaseCamera() {
        sampleGLView?.onPause()
        gpuCameraRecorder?.stop()
        gpuCameraRecorder?.release()

        gpuCameraRecorder= null
        if (sampleGLView != null) {
            requireView().findViewById<FrameLayout>(R.id.wrap_view).removeView(sampleGLView)
            sampleGLView= null
        }
    }

    /**
     * The flag is set before the poller starts, so the poller's first tick can already act on it.
     */
    fun recordCompleteWaitingFileReady() {
        waitingVideoFileReady= true
        if (recordCompleteWaitingFileReadySubscribe != null && recordCompleteWaitingFileReadySubscribe?.isDisposed == false) {
            recordCompleteWaitingFileReadySubscribe?.dispose()
        }
        // polls every 10 ms until the recorded video file shows up
        recordCompleteWaitingFileReadySubscribe= Observable.interval(0, 10, TimeUnit.MILLISECONDS)
            .subscribe(object : Consumer<Long> {
            // interval runs on RxJava's computation thread by default, so UI work goes through
            // runOnUiThread. The first tick that sees the file clears waitingVideoFileReady and
            // disposes the poller, so recognition starts once per recording; a tick that ran before
            // the field was set cannot dispose it, and the cleared flag idles the later ticks.
            override fun accept(t: Long) {
                val videoFile= File(Constants.videoPath)
                if (waitingVideoFileReady && videoFile.exists()) {
                    waitingVideoFileReady= false
                    if (recordCompleteWaitingFileReadySubscribe != null && recordCompleteWaitingFileReadySubscribe?.isDisposed == false) {
                        recordCompleteWaitingFileReadySubscribe?.dispose()
                        recordCompleteWaitingFileReadySubscribe= null
                    }
                    // The waiting UI depends on the user kind; either one starts the one-minute
                    // timeout before recognition begins.
                    if (isVipOrAdUser()) {
                        showWaitingDialog()
                    } else {
                        showChangeVoiceLayout()
                    }

                    recognitionByGoogleWithAudio()
                }
            }
        })
    }

    /**
     * Refreshes the speech token first. On success it extracts the audio track from the recorded
     * video and streams it to recognition using streamRecognitionCallback. A token failure reports
     * a service error, and a failed extraction reports error 1. Nothing happens if the activity is
     * finishing or the wait has already timed out.
     */
    fun recognitionByGoogleWithAudio() {
        LogE.log("recognitionByGoogleWithAudio")
        recognitionHelper.initSpeech(object : RefreshTokenCallback {
            override fun onFinish(succeed: Boolean) {
                if (isActivityFinish() || waitingTimeOut) return
                if (succeed) {
                    if (CmdTools.onlyAudio(Constants.videoPath, Constants.onlyAudioPath)) {
                        recognitionHelper.startRecognition(Constants.onlyAudioPath, streamRecognitionCallback)
                    } else {
                        showErrorMessage(getString(R.string.some_error_message1), getString(R.string.some_error, 1))
                    }
                } else {
                    showErrorMessage(R.string.service_error, R.string.service_error)
                }
            }
        })
    }

    /**
     * Does nothing without a sentencesModel. With recognized tokens it runs dialogAction on the
     * calling thread, then starts the rebuild; with none it reports that no words were found.
     */
    fun changeVoice(dialogAction: () -> Unit) {
        if (sentencesModel == null) return
        if (sentencesModel!!.segmentTokenList.isNotEmpty()) {
            dialogAction()
            compileVideoAudioFiles(sentencesModel!!)
        } else {
            LogE.log("sentencesModel isEmpty")
            showErrorMessage(R.string.no_word_notice, R.string.no_word_notice)
        }
    }

    /**
     * Runs the whole rebuild on a new thread because each step waits on a request or a media
     * command. Each failure reports its own numbered error (2 to 5) and stops, and a timeout seen
     * between steps ends it silently.
     */
    private fun compileVideoAudioFiles(sentencesModel: SentencesModel) {
        Thread(object : Runnable {
            override fun run() {
                val succeed= RequestHelper.changeVoice(sentencesModel)
                LogE.log("changeVoice succeed: $succeed")
                if (waitingTimeOut) return
                if (succeed) {
                    //create leading silence so the changed voice starts where the speech started
                    val durationS= (this@RecordFragmentVF.sentencesModel!!.prepareDuration + this@RecordFragmentVF.sentencesModel!!.startTimestamp).toFloat() / 1000
                    if (durationS > 0) {
                        val blankSucceed= CmdTools.createEmptyVoice(durationS, Constants.blankVoicePath)
                        if (!blankSucceed) {
                            showErrorMessage(getString(R.string.some_error_message2), getString(R.string.some_error, 2))
                            return
                        }
                    }
                    if (waitingTimeOut) return
                    //put the leading silence before the changed voice
                    val combineSucceed= if (File(Constants.blankVoicePath).exists()) {
                        CmdTools.combinedVoice(Constants.blankVoicePath, Constants.audioPath, Constants.combinedAudioPath)
                    } else {
                        FileUtils.copy(Constants.audioPath, Constants.combinedAudioPath)
                    }
                    if (!combineSucceed) {
                        showErrorMessage(getString(R.string.some_error_message3), getString(R.string.some_error, 3))
                        return
                    }

                    if (waitingTimeOut) return
                    //mute video
                    val muteSucceed= CmdTools.muteVideo(Constants.videoPath, Constants.muteVideoPath)
                    if (!muteSucceed) {
                        showErrorMessage(CustomApplication.context.getString(R.string.some_error_message4), CustomApplication.context.getString(R.string.some_error, 4))
                        return
                    }
                    if (waitingTimeOut) return
                    //mux video & audio
                    val muxSucceed= CmdTools.muxAudioVideo(Constants.muteVideoPath, Constants.combinedAudioPath, Constants.resultVideoPath)

                    // The model is cleared before the mux result is checked, so it is empty
                    // whether the mux worked or not.
                    sentencesModel.clear()
                    if (!muxSucceed) {
                        showErrorMessage(CustomApplication.context.getString(R.string.some_error_message5), CustomApplication.context.getString(R.string.some_error, 5))
                        return
                    }
                    goToShare(sentencesModel.voiceName)
                } else {
                    showErrorMessage(R.string.service_error, R.string.service_error)
                }
            }
        }).start()
    }

    /**
     * Files are cleared first, then everything else runs on the UI thread and is skipped if the
     * activity is finishing.
     */
    private fun goToShare(voiceName: String) {
        clearFiles()
        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                if (isActivityFinish()) return
                // Marks share as pending and hides the dialog, which cancels the timeout. After
                // 500 ms, if the screen is still alive and not timed out, it rebuilds the camera
                // when switchCamera asks for it and navigates to share with the result path and
                // aspect. For users who are neither VIP nor ad users, it navigates only after the
                // change-voice layout has faded out.
                val hideAfterAd= fun() {
                    adWaitingJumpToShare= true
                    hideWaitingDialog()
                    delayHandler.postDelayed(object : Runnable {
                        override fun run() {
                            if (!isActivityFinish() && !waitingTimeOut) {
                                if (switchCamera) {
                                    switchCamera= false
                                    setUpCamera()
                                }
                                if (isVipOrAdUser()) {
                                    Navigation.findNavController(requireActivity(), R.id.fragment_container)
                                        .navigate(RecordFragmentVFDirections.actionRecordToShare(Constants.resultVideoPath, recordSize))
                                } else {
                                    requireActivity().runOnUiThread(HideChangeVoiceLayoutRunnable(this@RecordFragmentVF) {
                                        Navigation.findNavController(requireActivity(), R.id.fragment_container)
                                            .navigate(RecordFragmentVFDirections.actionRecordToShare(Constants.resultVideoPath, recordSize))
                                    })
                                }
                            }
                        }
                    }, 500)
                }
                // VIP and ad users go straight to share. Other users see an interstitial when one
                // is ready; a close or a failed show still ends in hideAfterAd.
                if (isVipOrAdUser()) {
                    hideAfterAd()
                } else {
                    with(AdsPlayManager.getInstance()) {
                        if (isInterstitialReady) {
                            showInterstitial(object : AdsPlayManager.InterstitialAdsShowListener {
                                override fun onClosed() {
                                    LogE.log("AdsPlayManager onAdClosed")
                                    hideAfterAd()
                                }

                                override fun onStart() {
                                    LogE.log("AdsPlayManager onAdStart")
                                    // The clip is ready, so share is pending and the wait's timeout
                                    // reports nothing while the ad plays.
                                    adWaitingJumpToShare= true
                                }

                                override fun onShowFail(loadFail: Boolean) {
                                    LogE.log("AdsPlayManager onShowFail $loadFail")
                                    hideAfterAd()
                                }

                            })
                        } else {
                            // With no ad ready, the timeout layout may take over from the
                            // change-voice layout, and then navigation does not happen.
                            hideWaitingDialog()
                            if (needShowTimeoutLayout()) {
                                HideChangeVoiceLayoutRunnable(this@RecordFragmentVF) {}.run()
                                requireActivity().runOnUiThread(ShowTimeOutLayoutRunnable(this@RecordFragmentVF))
                                return
                            }

                            hideAfterAd()
                        }
                    }
                }
            }

        })
    }

    /**
     * For errors other than the service error, for users who are neither VIP nor ad users, a
     * stored timeout stamp that is a minute or older is reset to 0. For example, a stamp 70 s old
     * is cleared, so the next needShowTimeoutLayout call stores a fresh one and returns true.
     */
    private fun showErrorMessage(error: Int, reason: Int) {
        if (error != R.string.service_error && !isVipOrAdUser()) {
            val lastCheckTimeout= UsageData.INSTANCE.getLongValue(UsageData.KEY_LAST_CHECK_TIMEOUT)
            if (lastCheckTimeout > 0L) {
                if (System.currentTimeMillis() - lastCheckTimeout >= ONE_MINUTE) {
                    UsageData.INSTANCE.saveValue(UsageData.KEY_LAST_CHECK_TIMEOUT, 0L)
                }
            }
        }
        showErrorMessage(CustomApplication.context.getString(error), CustomApplication.context.getString(reason))
    }

    /**
     * Ends a failed attempt on the UI thread. VIP and ad users lose the waiting dialog. Other
     * users either have the error stored and nothing shown while adStarted is true, or lose the
     * change-voice layout. Then it shows a toast, logs a no-word event or a failure with the wait
     * in whole seconds (12.4 s gives 12) and uses the error text when the reason is "unknown",
     * resets the prompt, and clears the sentences and files.
     */
    fun showErrorMessage(error: String, reason: String) {
        if (isActivityFinish()) return
        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                if (isVipOrAdUser()) {
                    hideWaitingDialog()
                } else {
                    if (adStarted) {
                        adWaitingErrorMessage = error
                        adWaitingErrorReason = reason
                        return
                    } else {
                        adWaitingErrorMessage = ""
                        adWaitingErrorReason = "adStarted is false"
                    }
                    HideChangeVoiceLayoutRunnable(this@RecordFragmentVF) {}.run()
                }
                ToastUtils.showLong(error)
                if (reason.contains(getString(R.string.no_word_notice))) {
                    EventLogger.noWordDetected()
                } else {
                    EventLogger.recognitionFailure(sentencesModel?.voiceName
                        ?: "null", if (TextUtils.equals(reason, "unknown")) error else reason, (System.currentTimeMillis() - waitingStartTime) / 1000)
                }
                requireView().findViewById<AppCompatTextView>(R.id.voice_text).text = getString(R.string.speak_english)
                sentencesModel?.clear()
                clearFiles()
                LogE.log("error: $reason")
            }
        })
    }

    /**
     * Removes the working files through Constants; it is called on create, on destroy, before
     * share and after each error.
     */
    fun clearFiles() {
        Constants.clearFiles()
    }

    /**
     * The sheet is built once and reused, and each call toggles it open or closed. It is sized to
     * the screen height minus 120 dp, and its data observer is registered only with that first
     * build.
     */
    private fun showSearchDialog() {
        if (bottomSheetDialog == null) {
            bottomSheetDialog= BottomSheetDialog(requireContext())
            val searchView= layoutInflater.inflate(R.layout.dialog_search, null)
            bottomSheetDialog!!.setContentView(searchView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getScreenHeight() - SizeUtils.dp2px(120f)))
            (searchView.parent as ViewGroup).setBackgroundColor(resources.getColor(android.R.color.transparent))

            bottomSheetDialog!!.findViewById<View>(R.id.search_dialog_close_iv)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (bottomSheetDialog != null) {
                        bottomSheetDialog!!.dismiss()
                    }
                }
            })

            val deleteButton: ImageView?= bottomSheetDialog!!.findViewById(R.id.delete_iv)
            val input: EditText?= bottomSheetDialog!!.findViewById(R.id.search_input)
            deleteButton?.setOnClickListener(SearchDeleteClickListener(input))
            input?.addTextChangedListener(SearchTextWatcher(this, input, deleteButton))
            val recyclerView: RecyclerView?= bottomSheetDialog!!.findViewById(R.id.celebrity_rv)
            recyclerView?.layoutManager= GridLayoutManager(requireContext(), 4)

            viewModel.getAll().observe(viewLifecycleOwner, object : Observer<List<CelebrityModel>> {
                override fun onChanged(dataList: List<CelebrityModel>?) {
                    // Each non-empty emission replaces the adapter and marks the current celebrity
                    // as selected; an empty or null list leaves the grid as it was.
                    if (dataList?.isNotEmpty() == true) {
                        searchResultAdapter= CelebrityAdapter(dataList)
                        searchResultAdapter?.selectedModel= celebrityModel

                        recyclerView?.adapter= searchResultAdapter

                        // centers the four-column grid horizontally
                        val paddingHorizontal= (ScreenUtils.getScreenWidth().toFloat() - requireContext().resources.getDimension(R.dimen.item_size) * 4 - SizeUtils.dp2px(32f)) / 2
                        // For example, a 1080 px screen with 200 px items and 32 dp equal to 96 px
                        // gives (1080 − 800 − 96) / 2 = 92 px of padding on each side.
                        recyclerView?.setPadding(paddingHorizontal.toInt(), 0, paddingHorizontal.toInt(), 0)
                        recyclerView?.addItemDecoration(SearchResultItemDecoration(dataList))
                    }
                }
            })

        }
        if (!bottomSheetDialog!!.isShowing) {
            bottomSheetDialog!!.show()
        } else {
            bottomSheetDialog!!.dismiss()
        }
    }


    /**
     * Shows one tile per celebrity with a lock tag, a new tag and a selection tick matched by
     * celebrityId. Taps go to CelebrityItemClickListener with the adapter, the item and its
     * position.
     */
    inner class CelebrityAdapter(var dataList: List<CelebrityModel>) : RecyclerView.Adapter<CelebrityAdapter.ViewHolder>() {

        var selectedModel: CelebrityModel?= null
        /**
         * Lets click listeners that get only the adapter reach the fragment.
         */
        val fragment= this@RecordFragmentVF

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater= LayoutInflater.from(parent.context)
            return ViewHolder(inflater.inflate(R.layout.item_celebrity, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item= dataList[position]
            holder.itemView.findViewById<AppCompatImageView>(R.id.vipTag).visibility= if (UsageData.INSTANCE.isModelLocked(item)) {
                View.VISIBLE
            } else {
                View.GONE
            }
            holder.itemView.findViewById<AppCompatImageView>(R.id.newTag).visibility= if (item.isNewItem) {
                View.VISIBLE
            } else {
                View.GONE
            }
            holder.itemView.findViewById<AppCompatImageView>(R.id.selectedTag).visibility= if (selectedModel?.celebrityId == item.celebrityId) {
                View.VISIBLE
            } else {
                View.GONE
            }
            Glide.with(holder.itemView.context).load(item.celebrityAvatarPath)
                .placeholder(R.mipmap.placeholder)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(SizeUtils.dp2px(27f))))
                .into(holder.itemView.findViewById<AppCompatImageView>(R.id.avatar))
            holder.itemView.setOnClickListener(CelebrityItemClickListener(this, item, position))
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

    }

    /**
     * Lists the filters read from Cache.filterList when the adapter is created. The selected entry
     * is the one whose name equals selectedFilter's name, and taps go to FilterItemClickListener.
     */
    inner class FilterAdapter : RecyclerView.Adapter<FilterAdapter.ViewHolder>() {

        var filterList= Cache.filterList
        val fragment= this@RecordFragmentVF

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater= LayoutInflater.from(parent.context)
            return ViewHolder(inflater.inflate(R.layout.item_filter, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Rows are recycled, so the tick and its background are hidden and restyled on every
            // bind before the selected row turns them back on.
            holder.itemView.findViewById<View>(R.id.check_bg_iv).visibility = View.GONE
            holder.itemView.findViewById<AppCompatImageView>(R.id.check_iv).visibility= View.GONE
            holder.itemView.findViewById<View>(R.id.check_bg_iv).setBackgroundColor(resources.getColor(R.color.white80))
            holder.itemView.findViewById<AppCompatImageView>(R.id.check_iv).setImageResource(R.mipmap.icon_tick)

            val filterItem= filterList[position]
            // The preview comes from the app's assets by filter name, so a filter named "Warm"
            // loads filter/Warm.jpg.
            val previewPath= "file:///android_asset/filter/${filterItem.name}.jpg"
            Glide.with(holder.itemView.context)
                .load(previewPath)
                .placeholder(R.mipmap.placeholder)
                .into(holder.itemView.findViewById<AppCompatImageView>(R.id.preview_iv))
            holder.itemView.findViewById<AppCompatTextView>(R.id.filter_name_tv).text= filterItem.name
            if (selectedFilter?.name == filterItem.name) {
                holder.itemView.findViewById<View>(R.id.check_bg_iv).visibility = View.VISIBLE
                holder.itemView.findViewById<AppCompatImageView>(R.id.check_iv).visibility= View.VISIBLE
            }
            holder.itemView.setOnClickListener(FilterItemClickListener(this, filterItem, position))
        }

        override fun getItemCount(): Int {
            return filterList.size
        }

    }

    /**
     * Updates the countdown text on every tick. When it finishes it fades the timeout layout out
     * and drops the fragment's reference to it.
     */
    inner class TimeCountDown(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            requireView().findViewById<TextView>(R.id.count_down_time).text= timeString(millisUntilFinished)
        }

        override fun onFinish() {
            hideTimeOutLayout()
            countDownTimer= null
        }

    }

    /**
     * Formats milliseconds as minutes and seconds, truncating partial seconds: 75500 gives
     * "01:15", 9000 gives "00:09", and zero or a negative value gives "00:00". Minutes grow past
     * two digits from 100 upward.
     */
    fun timeString(millisecond: Long): String {
        var timeString= "00:00"
        if (millisecond > 0) {
            val second= millisecond / 1000
            var minuteString= ""
            val minute= second / 60
            if (minute < 10) {
                minuteString= "0$minute:"
            } else {
                minuteString= "$minute:"
            }
            var secondString= ""
            val rightSeconds= second % 60
            if (rightSeconds < 10) {
                secondString= "0$rightSeconds"
            } else {
                secondString= "$rightSeconds"
            }
            timeString= minuteString + secondString
        }
        return timeString
    }

    /**
     * Created with the fragment and passed to every startRecognition call, so recognition results
     * reach this same instance.
     */
    val streamRecognitionCallback: StreamRecognitionCallback= RecordFragmentVFStreamRecognitionCallback(this)

    companion object {
        // Used as the waiting timeout, the countdown length and the window in which
        // needShowTimeoutLayout keeps returning true.
        const val ONE_MINUTE= 60000L
        fun newInstance() = RecordFragmentVF()
    }

}
