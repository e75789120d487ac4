/*
 * Holds the application context and one shared API client for the whole process. init stores the
 * application context, saves the config through SecureStorage and builds the client from it. api
 * hands back that cached client, or rebuilds it from the stored config when init has not run in
 * this process. Both fields are volatile, so a write on one thread is seen by the others.
 */
package com.veltavia.push.internal.core

import android.content.Context
import com.veltavia.push.VeltaviaConfig
import com.veltavia.push.internal.api.ApiClientFactory
import com.veltavia.push.internal.api.PushApiService
import com.veltavia.push.internal.storage.SecureStorage
import com.veltavia.push.internal.util.Logger

/**
 * Process-wide access to Android and HTTP dependencies.
 */
internal object SdkContext {

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var apiCache: PushApiService? = null

    fun init(context: Context, config: VeltaviaConfig) {
        // The application context is kept rather than the caller's, so no Activity is held for the
        // life of the process.
        val app = context.applicationContext
        appContext = app
        SecureStorage.get(app).saveConfig(config)
        Logger.enabled = config.debug
        // Build the client eagerly from the given config instead of leaving it lazy.
        apiCache = ApiClientFactory.create(
            config.baseUrl,
            config.username,
            config.sdkKey,
            config.debug
        )
    }

    /**
     * Returns null and logs instead of throwing, so callers must handle a missing context
     * themselves.
     */
    fun requireContext(): Context? {
        val c = appContext
        if (c == null) {
            Logger.e("VeltaviaPush.initialize() must be called before SDK use")
        }
        return c
    }

    fun storage(context: Context): SecureStorage = SecureStorage.get(context)

    fun api(context: Context): PushApiService {
        apiCache?.let { return it }
        val storage = SecureStorage.get(context)
        val base = storage.getBaseUrl()
        val user = storage.getUsername()
        if (base == null || user == null) {
            throw IllegalStateException("VeltaviaPush is not configured")
        }
        if (appContext == null) {
            appContext = context.applicationContext
        }
        Logger.enabled = storage.getDebug()
        // A missing SDK key is passed as an empty string. The new client is cached, so later calls
        // skip these storage reads.
        return ApiClientFactory.create(base, user, storage.getSdkKey() ?: "", storage.getDebug()).also {
            apiCache = it
        }
    }
}
