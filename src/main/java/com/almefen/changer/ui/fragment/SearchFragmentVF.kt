/*
 * Shows the celebrity voices as a three-column grid built from the list that SearchViewModel
 * emits. Each emission replaces the adapter. Binding marks locked and new voices, using
 * UsageData's lock check at bind time. Tapping a voice either opens the subscription notice or
 * navigates with that model to the record action. The base fragment pushes the notch margin in
 * through onNotchTopMarginChange.
 */
package com.almefen.changer.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.almefen.changer.R
import com.almefen.changer.manager.UsageData
import com.almefen.changer.models.CelebrityModel
import com.almefen.changer.ui.SubscriptionNoticeActivityVF
import com.almefen.changer.ui.VipActivityVF
import com.bumptech.glide.Glide

/**
 * The main page: a grid of the celebrities that the cards config offers. A tap opens the record
 * screen with that voice, or the subscription notice when the voice is locked.
 */
class SearchFragmentVF : VFBaseFragment() {

    /**
     * Created in onCreateView, so it already exists when onViewCreated starts observing it.
     */
    private lateinit var viewModel: SearchViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Scoped to this fragment, so the same model survives configuration changes while the
        // fragment lives.
        viewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatImageView>(R.id.vip_iv).setOnClickListener {
            VipActivityVF.goToActivity(requireContext(), false, VipActivityVF.FromMainVip)
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.celebrity_rv)
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
        // Bound to the view's lifecycle, so updates stop when the view is destroyed. Null entries
        // are dropped before the list reaches the adapter.
        viewModel.getAll().observe(viewLifecycleOwner, Observer { list ->
            recyclerView.adapter = CelebrityGridAdapter(list.filterNotNull())
        })
    }

    /**
     * Called once from the base class's onViewCreated with the stored margin, then again for each
     * posted notch event while a view exists.
     */
    override fun onNotchTopMarginChange(topMargin: Int) {
        val layoutParams = requireView().findViewById<View>(R.id.base_layout).layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = topMargin
    }

    override fun onResume() {
        super.onResume()
        // A purchase made meanwhile unlocks the voices.
        requireView().findViewById<RecyclerView>(R.id.celebrity_rv).adapter?.notifyDataSetChanged()
    }

    /**
     * The same lock test that drew the VIP tag decides the tap. A locked voice never reaches
     * navigation, and an unlocked one is passed as the selectedModel argument.
     */
    fun onCelebrityClick(model: CelebrityModel) {
        if (UsageData.INSTANCE.isModelLocked(model)) {
            startActivity(Intent(requireContext(), SubscriptionNoticeActivityVF::class.java))
        } else {
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                .navigate(SearchFragmentVFDirections.actionMainToRecord(model))
        }
    }

    /**
     * Holds a fixed list, and its rows are plain ViewHolders. Views are looked up by id on every
     * bind rather than cached.
     */
    inner class CelebrityGridAdapter(private val dataList: List<CelebrityModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_celebrity, parent, false)
            return object : RecyclerView.ViewHolder(itemView) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = dataList[position]
            // Evaluated on each bind, so notifyDataSetChanged is enough to show a changed lock
            // state.
            holder.itemView.findViewById<View>(R.id.vipTag).visibility = if (UsageData.INSTANCE.isModelLocked(item)) View.VISIBLE else View.GONE
            holder.itemView.findViewById<View>(R.id.newTag).visibility = if (item.isNewItem) View.VISIBLE else View.GONE
            // Always hidden on this page, since no voice is selected in the grid.
            holder.itemView.findViewById<View>(R.id.selectedTag).visibility = View.GONE
            // The placeholder shows while the avatar loads, and also stays if the path is null or
            // loading fails.
            Glide.with(holder.itemView.context).load(item.celebrityAvatarPath)
                .placeholder(R.mipmap.placeholder)
                .into(holder.itemView.findViewById<AppCompatImageView>(R.id.avatar))
            // Reset on every bind, so a recycled row always reports the item it currently shows.
            holder.itemView.setOnClickListener { onCelebrityClick(item) }
        }

        override fun getItemCount(): Int = dataList.size
    }
}
