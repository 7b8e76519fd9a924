/*
 * Declares the Retrofit calls the signage client makes: screen verification and registration by
 * POST, composition and media listings by GET, and screen reports by POST. Every call suspends and
 * returns the raw Response, so callers must check the status code and a possibly null body
 * themselves.
 */
package com.evdatec.signage.retrofit.service

import com.evdatec.signage.model.CodeTypeRequest
import com.evdatec.signage.model.CodeTypeResponse
import com.evdatec.signage.model.MediaResponse
import com.evdatec.signage.model.RefreshRequest
import com.evdatec.signage.model.RefreshResponse
import com.evdatec.signage.model.ScreenReportRequest
import com.evdatec.signage.model.composition.CompositionResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface SignageApiService {

    @POST("screen_verify")
    suspend fun screenVerify(
        @Body body: CodeTypeRequest
    ): Response<CodeTypeResponse>

    @POST("screen_register")
    suspend fun refreshToken(
        @Body body: RefreshRequest
    ): Response<RefreshResponse>

    @GET("screens/compositions")
    suspend fun getCompositionList(): Response<CompositionResponse>

    @GET("compositions/demo")
    suspend fun getMediaList(): Response<MediaResponse>



    /**
     * Answers with the same RefreshResponse type that refreshToken uses.
     */
    @POST("screen_report")
    suspend fun screenReport(
        @Body body: ScreenReportRequest
    ): Response<RefreshResponse>
}
