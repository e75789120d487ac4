/*
 * Registers the device's FCM token with the backend as a single uniquely named WorkManager job.
 * enqueue schedules that job, keeping one already queued by default or replacing it when asked.
 * doWork checks the stored config, userRef, sdkKey and appId, then takes the cached token or asks
 * Firebase for one. It stores the token and sends it with device metadata through PushRepository.
 * Missing settings fail the job outright, while an unavailable token asks WorkManager to retry.
 */
package com.veltavia.push.internal.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.veltavia.push.internal.api.dto.TokenRegisterRequest
import com.veltavia.push.internal.core.SdkContext
import com.veltavia.push.internal.device.DeviceInfoProvider
import com.veltavia.push.internal.repository.PushRepository
import com.veltavia.push.internal.util.Logger
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.tasks.await

/**
 * Runs the device registration: reads the FCM token (fetching from FCM if not yet cached) and
 * sends it to the backend's register endpoint. Runs via WorkManager so it survives process death
 * and retries on failure.
 */
internal class RegistrationWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val storage = SdkContext.storage(applicationContext)
        // A failure here is final for this request, so a later enqueue is needed once
        // configuration is stored.
        if (!storage.hasConfig()) return Result.failure()

        val userRef = storage.userRef
            ?: run {
                Logger.w("RegistrationWorker: no userRef set; call VeltaviaPush.register() first")
                return Result.failure()
            }
        val sdkKey = storage.sdkKey ?: return Result.failure()
        val appId = storage.appId ?: return Result.failure()

        // A cached token is preferred, and Firebase is asked only when none is stored. If that
        // also yields null, the job retries after backoff instead of failing.
        val fcmToken = storage.fcmToken ?: fetchToken() ?: return Result.retry()
        // Writing the token back before the network call lets a retried run reuse it instead of
        // fetching again.
        storage.fcmToken = fcmToken

        val request = TokenRegisterRequest(
            userId = userRef,
            fcmToken = fcmToken,
            sdkKey = sdkKey,
            platform = "ANDROID",
            appId = appId,
            deviceMeta = DeviceInfoProvider.buildMeta(applicationContext),
        )

        val repo = PushRepository(SdkContext.api(applicationContext))
        return repo.register(request).toWorkerResult()
    }

    /**
     * Any exception from the Firebase task is logged and turned into null, so doWork can choose
     * retry.
     */
    private suspend fun fetchToken(): String? = try {
        FirebaseMessaging.getInstance().token.await()
    } catch (e: Exception) {
        Logger.w("FCM token fetch failed", e)
        null
    }

    companion object {
        private const val UNIQUE = "veltavia-register"

        /**
         * With replace false, an enqueue while a registration job is still pending or running is
         * dropped. With replace true, the existing job is cancelled and this one takes its place.
         */
        fun enqueue(context: Context, replace: Boolean = false) {
            val request = OneTimeWorkRequestBuilder<RegistrationWorker>()
                .setConstraints(defaultConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .setInputData(Data.EMPTY)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE,
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
