/*
 * Provides the OkHttp client, the Retrofit instance (Gson, base URL from the JVM property
 * signage.baseUrl or Constant.BASE_URL) and the SignageApiService, one of each per app.
 */
package com.evdatec.signage.retrofit.module

import com.evdatec.signage.retrofit.service.SignageApiService
import com.evdatec.signage.utils.Constant
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder().build()

    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("signage.baseUrl") ?: Constant.BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    @Provides
    @Singleton
    fun provideSignageApiService(retrofit: Retrofit): SignageApiService =
        retrofit.create(SignageApiService::class.java)
}
