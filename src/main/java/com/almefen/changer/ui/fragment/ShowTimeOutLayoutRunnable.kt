/*
 * Shows the timeout overlay and starts the wait countdown. It fades the layout in and wires the
 * close and skip buttons to this runnable. It works out the remaining wait from a persisted
 * last-check time and creates the fragment's countdown timer only if none exists. Returning early
 * when the overlay is already visible makes repeated runs do nothing.
 */
package com.almefen.changer.ui.fragment

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.almefen.changer.R
import com.almefen.changer.manager.UsageData

class ShowTimeOutLayoutRunnable(val fragment: RecordFragmentVF) : Runnable {
    override fun run() {
        if (fragment.requireView().findViewById<RelativeLayout>(R.id.timeout_layout).visibility == View.VISIBLE) {
            return
        }

        fragment.requireView().findViewById<RelativeLayout>(R.id.timeout_layout).visibility =
            View.VISIBLE
        fragment.requireView().findViewById<RelativeLayout>(R.id.timeout_layout).alpha = 0f
        fragment.requireView().findViewById<RelativeLayout>(R.id.timeout_layout).animate()
            .alpha(1f)
            .setDuration(200)
            .setListener(null).start()

        // Both click listeners receive this runnable rather than the fragment.
        fragment.requireView().findViewById<ImageView>(R.id.timeout_close_iv)
            .setOnClickListener(TimeoutCloseClickListener(this))

        fragment.requireView().findViewById<TextView>(R.id.timeout_skip_waiting)
            .setOnClickListener(TimeoutSkipClickListener(this))

        var lastCheckTime = UsageData.INSTANCE.getLongValue(UsageData.KEY_LAST_CHECK_TIMEOUT)
        // On the first run no time is persisted, so now is saved and the countdown starts from the
        // full ONE_MINUTE.
        if (lastCheckTime == 0L) {
            lastCheckTime = System.currentTimeMillis()
            UsageData.INSTANCE.saveValue(UsageData.KEY_LAST_CHECK_TIMEOUT, lastCheckTime)
        }
        // Remaining time of the one-minute wait since the last check
        val time = RecordFragmentVF.ONE_MINUTE - (System.currentTimeMillis() - lastCheckTime)
        // Example: 20,000 ms after the last check, time is ONE_MINUTE minus 20,000. It goes
        // negative once more than ONE_MINUTE has passed.
        fragment.requireView().findViewById<TextView>(R.id.count_down_time).run {
            text = fragment.timeString(time)
        }

        // An existing timer is kept, so a second run cannot start a parallel countdown. The new
        // timer ticks every 1,000 ms.
        if (fragment.countDownTimer == null) {
            fragment.countDownTimer = fragment.TimeCountDown(time, 1000)
            fragment.countDownTimer?.start()
        }
    }
}
