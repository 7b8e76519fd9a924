/*
 * Fetches the media list and the composition list from SignageApiService and posts Loading, then
 * Success with the body or Error with the message, into one LiveData per list.
 */
package com.evdatec.signage.retrofit.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.evdatec.signage.model.MediaResponse
import com.evdatec.signage.model.composition.CompositionResponse
import com.evdatec.signage.retrofit.service.SignageApiService
import com.evdatec.signage.utils.NetworkResult
import javax.inject.Inject
import retrofit2.Response

/**
 * Gives callers one read-only LiveData per list to observe and one suspend call per list that
 * fills it; both calls share fetch, so each list goes through the same Loading-then-result
 * sequence.
 */
class SignageRepository @Inject constructor(private val signageApiService: SignageApiService) {

    /**
     * Only this class writes these; callers see them through the LiveData getters.
     */
    private val mediaListLiveData = MutableLiveData<NetworkResult<MediaResponse>>()
    private val compositionLiveData = MutableLiveData<NetworkResult<CompositionResponse>>()

    fun getMediaListLiveData(): LiveData<NetworkResult<MediaResponse>> = mediaListLiveData

    suspend fun getMediaListItem() = fetch(mediaListLiveData) { signageApiService.getMediaList() }

    fun getCompositionLiveData(): LiveData<NetworkResult<CompositionResponse>> = compositionLiveData

    suspend fun getCompositionList() =
        fetch(compositionLiveData) { signageApiService.getCompositionList() }

    /**
     * Uses postValue throughout, so it can run on any dispatcher; values posted in quick
     * succession may coalesce, so an observer can miss Loading.
     */
    private suspend fun <T> fetch(liveData: MutableLiveData<NetworkResult<T>>, call: suspend () -> Response<T>) {
        liveData.postValue(NetworkResult.Loading())
        try {
            val response = call()
            val body = response.body()
            // A successful response with a null body is reported as an Error.
            if (response.isSuccessful && body != null) {
                liveData.postValue(NetworkResult.Success(body))
            } else {
                // Uses the error body text when present, otherwise the HTTP status message.
                liveData.postValue(NetworkResult.Error(response.errorBody()?.string() ?: response.message()))
            }
        } catch (e: Exception) {
            // A thrown exception with no message falls back to this fixed text.
            liveData.postValue(NetworkResult.Error(e.message ?: "Something went wrong"))
        }
    }
}
