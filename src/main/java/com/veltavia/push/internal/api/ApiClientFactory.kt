package com.veltavia.push.internal.api

import com.veltavia.push.internal.util.Logger
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

internal object ApiClientFactory {

    /**
     * Builds the Retrofit client. Every call carries the config's username and sdkKey as HTTP
     * Basic credentials; [debug] adds request and response lines to the SDK log.
     */
    fun create(baseUrl: String, username: String, sdkKey: String, debug: Boolean): PushApiService {
        val auth = Credentials.basic(username, sdkKey)
        val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", auth).build())
            }
        if (debug) {
            http.addInterceptor(
                HttpLoggingInterceptor { Logger.d(it) }.apply { level = HttpLoggingInterceptor.Level.BODY }
            )
        }
        // Retrofit resolves relative paths against a base URL that ends in a slash.
        val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return Retrofit.Builder()
            .baseUrl(base)
            .client(http.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PushApiService::class.java)
    }
}
