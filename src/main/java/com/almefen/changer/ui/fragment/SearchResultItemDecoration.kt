/*
 * Adds spacing to the voice grid, computing the last row from the item count of the list it was
 * given.
 */
package com.almefen.changer.ui.fragment

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.almefen.changer.models.CelebrityModel
import com.blankj.utilcode.util.SizeUtils

/**
 * Spaces the four-column voice grid: 8 dp around each avatar and 24 dp under the last row.
 */
class SearchResultItemDecoration(private val dataList: List<CelebrityModel>) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val space = SizeUtils.dp2px(4f)
        // 4 dp on every side gives 8 dp between neighbouring avatars.
        outRect.set(space, space, space, space)
        // Matches positions in the same row of four as the last item. With 10 items the last index
        // is 9 and 9 / 4 = 2, so positions 8 and 9 get the larger bottom. A view not yet bound has
        // position -1 and is skipped.
        if (position >= 0 && position / 4 == (dataList.size - 1) / 4) {
            outRect.bottom = SizeUtils.dp2px(24f)
        }
    }
}
