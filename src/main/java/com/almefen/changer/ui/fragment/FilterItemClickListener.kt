/*
 * Moves the fragment's selected filter to the tapped model, redraws the old and new rows, and
 * applies the filter to the camera recorder when one exists.
 */
package com.almefen.changer.ui.fragment

import android.view.View
import com.almefen.changer.models.FilterModel

class FilterItemClickListener(
    private val adapter: RecordFragmentVF.FilterAdapter,
    private val model: FilterModel,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A missing or unlisted old selection gives -1, so no old row is redrawn.
        val oldPosition = adapter.fragment.selectedFilter?.let {
            adapter.filterList.indexOf(it)
        } ?: -1
        if (oldPosition >= 0) {
            adapter.notifyItemChanged(oldPosition)
        }
        adapter.fragment.selectedFilter = model
        adapter.notifyItemChanged(position)
        adapter.fragment.gpuCameraRecorder?.setFilter(model.filter)
    }
}
