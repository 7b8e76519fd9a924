/*
 * Passes media and composition requests from the UI to SignageRepository: the getters return the
 * repository's LiveData, while the fetch methods start repository calls in coroutines and return
 * nothing.
 */
package com.evdatec.signage.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.evdatec.signage.model.MediaResponse
import com.evdatec.signage.model.composition.CompositionResponse
import com.evdatec.signage.retrofit.repository.SignageRepository
import com.evdatec.signage.utils.NetworkResult
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class SignageViewModel @Inject constructor(private val repository: SignageRepository) :
    ViewModel() {

    fun getMediaListLiveData(): LiveData<NetworkResult<MediaResponse>> {
        return repository.getMediaListLiveData()
    }

    fun getMediaListItem() {
        // Runs in viewModelScope, so the call is cancelled once the ViewModel is cleared, and no
        // result comes back to the caller here.
        viewModelScope.launch {
            repository.getMediaListItem()
        }
    }

    fun getCompositionLiveData(): LiveData<NetworkResult<CompositionResponse>> {
        return repository.getCompositionLiveData()
    }

    fun getCompositionList() {
        // Same scope and cancellation as the media fetch.
        viewModelScope.launch {
            repository.getCompositionList()
        }
    }

}
