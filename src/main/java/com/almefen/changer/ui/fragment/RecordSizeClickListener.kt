package com.almefen.changer.ui.fragment

import android.view.View
import com.almefen.changer.ui.view.ResizePopupView

/**
 * Opens the ratio popup under the tapped view; a pick resizes the record screen.
 */
class RecordSizeClickListener(private val fragment: RecordFragmentVF) : View.OnClickListener {
    override fun onClick(v: View) {
        val popup = ResizePopupView(fragment.requireContext())
        popup.setResizeChangeListener(object : ResizePopupView.OnResizeChangeListener {
            override fun onResize(item: RecordSize) {
                fragment.changeRecordSize(item)
            }
        })
        popup.showPopupWindow(v)
    }
}
