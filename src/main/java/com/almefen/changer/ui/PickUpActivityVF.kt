package com.almefen.changer.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import com.almefen.changer.R

/**
 * The page an ad user sees over the VIP page on the first launch; closing it returns there.
 */
class PickUpActivityVF : VFBaseActivity() {

    companion object {
        fun goToActivity(context: Context) {
            context.startActivity(Intent(context, PickUpActivityVF::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_up)
        findViewById<AppCompatImageView>(R.id.back_iv).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        fullScreen(findViewById(R.id.base_layout))
    }
}
