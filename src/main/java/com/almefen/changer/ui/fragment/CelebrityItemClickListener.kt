/*
 * Handles a tap on one celebrity row. A model that UsageData reports as locked opens VipActivityVF
 * with FromUnlock, and nothing else changes. An unlocked model becomes the adapter's selected
 * model, and both the previous row and the tapped row are redrawn. The fragment then gets the
 * model and a SentencesModel built from its voice font name and deployment id, and the avatar is
 * loaded as a circle into avatar_iv.
 */
package com.almefen.changer.ui.fragment

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.almefen.changer.R
import com.almefen.changer.manager.UsageData
import com.almefen.changer.models.CelebrityModel
import com.almefen.changer.models.SentencesModel
import com.almefen.changer.ui.VipActivityVF

class CelebrityItemClickListener(
    private val adapter: RecordFragmentVF.CelebrityAdapter,
    private val model: CelebrityModel,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val isLocked = UsageData.INSTANCE.isModelLocked(model)
        if (isLocked) {
            VipActivityVF.goToActivity(
                adapter.fragment.requireContext(),
                false,
                VipActivityVF.FromUnlock
            )
        } else {
            // The old index is found before selectedModel is replaced. If nothing was selected, or
            // that model is no longer in dataList, the index is -1 and only the tapped row is
            // redrawn.
            val oldPosition = adapter.selectedModel?.let { model ->
                adapter.dataList.indexOf(model)
            } ?: -1
            adapter.selectedModel = model
            if (oldPosition >= 0) {
                adapter.notifyItemChanged(oldPosition)
            }
            adapter.notifyItemChanged(position)
            adapter.fragment.celebrityModel = model
            adapter.fragment.sentencesModel =
                SentencesModel(model.voiceFontName!!, model.deploymentId!!)
            Glide.with(adapter.fragment.requireContext())
                .load(model.celebrityAvatarPath)
                .centerInside()
                .circleCrop()
                .into(
                    adapter.fragment.requireView()
                        .findViewById<AppCompatImageView>(R.id.avatar_iv)
                )
        }
    }
}
