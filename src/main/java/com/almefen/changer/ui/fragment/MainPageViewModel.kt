/*
 * Holds, as LiveData for the main page, the celebrities from the gift-card config minus any whose
 * id is in the hidden-id set. The list is filtered once at construction, and refresh filters it
 * again from the current config.
 */
package com.almefen.changer.ui.fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import com.almefen.changer.giftboss.GiftbossManager
import com.almefen.changer.models.CelebrityModel

class MainPageViewModel : ViewModel() {

    private lateinit var mCelebrityModels: LiveData<List<CelebrityModel?>>
    private var mSavedStateHandler: SavedStateHandle? = null

    init {
        val list = GiftbossManager.getInstance().giftCardsConfig.celebrities
            .filter { celebrity ->
                !GiftbossManager.getInstance().giftCardsConfig.hiddenCelebrityIds.contains(celebrity.celebrityId)
            }

        mCelebrityModels = MutableLiveData(list)
    }

    fun getAll(): LiveData<List<CelebrityModel?>> {
        return mCelebrityModels
    }

    /**
     * Makes a new LiveData rather than updating the old one, so callers must observe the returned
     * instance; getAll returns it from then on.
     */
    fun refresh(): LiveData<List<CelebrityModel?>> {
        val list = GiftbossManager.getInstance().giftCardsConfig.celebrities
            .filter { celebrity ->
                !GiftbossManager.getInstance().giftCardsConfig.hiddenCelebrityIds.contains(celebrity.celebrityId)
            }
        mCelebrityModels = MutableLiveData(list)
        return mCelebrityModels
    }
}
