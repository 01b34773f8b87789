/*
 * Builds one shared Retrofit client for the license server, with JSON converted by Moshi and its
 * Kotlin reflection adapter. The OkHttp client and Retrofit instance are built when the object
 * first loads, but the service interface is only created on the first read of retrofitService.
 */
package app.audio

import api.RetrofitService
import app.common.AppConstants
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object NetworkModule {
    private val loggingInterceptor = HttpLoggingInterceptor()

    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val retrofit: Retrofit = Retrofit.Builder()
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .client(
            OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build()
        )
        .baseUrl(AppConstants.licenseServerUrl)
        .build()

    private val retrofitServiceLazy = lazy {
        // Body logging is switched on only when the service is first created; the interceptor is
        // already attached before then, at its default level of no logging.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        retrofit.create(RetrofitService::class.java)
    }

    val retrofitService get() = retrofitServiceLazy.value
}
