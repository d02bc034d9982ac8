/*
 * Exposes, as LiveData, the configured celebrities minus any whose id is in the hidden-id set.
 */
package com.almefen.changer.ui.fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.almefen.changer.giftboss.GiftbossManager
import com.almefen.changer.models.CelebrityModel

class RecordViewModel : ViewModel() {

    private lateinit var mCelebrityModels: LiveData<List<CelebrityModel>>

    /**
     * The filter runs only here, so config changes made after this view model is created do not
     * reach its list.
     */
    init {
        val list = GiftbossManager.getInstance().giftCardsConfig.celebrities
            .filter { celebrity ->
                !GiftbossManager.getInstance().giftCardsConfig.hiddenCelebrityIds.contains(celebrity.celebrityId)
            }
        mCelebrityModels = MutableLiveData(list)
    }

    fun getAll(): LiveData<List<CelebrityModel>> {
        return mCelebrityModels
    }
}
