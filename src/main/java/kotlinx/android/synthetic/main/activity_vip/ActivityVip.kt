@file:Suppress("NOTHING_TO_INLINE")

package kotlinx.android.synthetic.main.activity_vip

import android.app.Activity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.almefen.changer.R

/**
 * The views of layout activity_vip, in the form of the synthetic properties that the Kotlin
 * Android extensions plugin generated (the plugin no longer runs on this Kotlin).
 */
inline val Activity.topPanel: RelativeLayout get() = findViewById(R.id.topPanel)
inline val Activity.base_layout: RelativeLayout get() = findViewById(R.id.base_layout)
inline val Activity.back_iv: AppCompatImageView get() = findViewById(R.id.back_iv)
inline val Activity.normal_layout: LinearLayout get() = findViewById(R.id.normal_layout)
inline val Activity.ad_layout: LinearLayout get() = findViewById(R.id.ad_layout)
inline val Activity.restore_tv: TextView get() = findViewById(R.id.restore_tv)
inline val Activity.free_trial_btn: TextView get() = findViewById(R.id.free_trial_btn)
inline val Activity.continue_btn: TextView get() = findViewById(R.id.continue_btn)
inline val Activity.price_tv: TextView get() = findViewById(R.id.price_tv)
