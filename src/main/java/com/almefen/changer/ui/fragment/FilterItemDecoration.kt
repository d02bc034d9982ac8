/*
 * Sets the horizontal gaps of a one-row filter list, using the adapter's item count to find the
 * last item.
 */
package com.almefen.changer.ui.fragment

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils

/**
 * Spaces the filter row: 8 dp between previews and 16 dp at both ends.
 */
class FilterItemDecoration(private val adapter: RecordFragmentVF.FilterAdapter) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Each item gets 4 dp on each side, so two neighbours end up 8 dp apart. Position 0 gets
        // 16 dp instead.
        outRect.left = if (position == 0) SizeUtils.dp2px(16f) else SizeUtils.dp2px(4f)
        // The last item gets 16 dp on its right. With one item, both of its ends get 16 dp.
        outRect.right = if (position == adapter.itemCount - 1) SizeUtils.dp2px(16f) else SizeUtils.dp2px(4f)
    }
}
