/*
 * Shows a popup with three aspect-ratio choices, built once in init. Each tap passes the chosen
 * RecordSize to the registered listener and then dismisses the popup. The click handlers read the
 * listener field only when tapped, so a listener set after construction still receives the choice.
 * The popup slides down from the top when shown.
 */
package com.almefen.changer.ui.view

import android.content.Context
import android.view.View
import android.view.animation.Animation
import com.almefen.changer.R
import com.almefen.changer.ui.fragment.RecordSize
import com.almefen.changer.utils.child
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

class ResizePopupView(context: Context) : BasePopupWindow(context) {

    /**
     * Stays null until setResizeChangeListener is called; until then a tap only dismisses the
     * popup.
     */
    private var listener: OnResizeChangeListener? = null

    interface OnResizeChangeListener {
        fun onResize(item: RecordSize)
    }

    fun setResizeChangeListener(listener: OnResizeChangeListener) {
        this.listener = listener
    }

    init {
        setContentView(createContentView())
    }

    private fun createContentView(): View {
        val view = createPopupById(R.layout.resize_popup)
        val resize11 = view.child<View>(R.id.resize_1_1_iv)
        // When child returns null for an id, that choice gets no handler and tapping it does
        // nothing.
        resize11?.setOnClickListener {
            listener?.onResize(RecordSize.RATIO_1_1)
            dismiss()
        }
        val resize34 = view.child<View>(R.id.resize_3_4_iv)
        resize34?.setOnClickListener {
            listener?.onResize(RecordSize.RATIO_3_4)
            dismiss()
        }
        val resizeFull = view.child<View>(R.id.resize_full_iv)
        resizeFull?.setOnClickListener {
            listener?.onResize(RecordSize.RATIO_FULL)
            dismiss()
        }
        return view
    }

    override fun onCreateShowAnimation(): Animation {
        return AnimationHelper.asAnimation().withTranslation(TranslationConfig.FROM_TOP).toShow()
    }

    override fun onCreateDismissAnimation(): Animation {
        return AnimationHelper.asAnimation().withTranslation(TranslationConfig.TO_TOP).toShow()
    }

}
