/*
 * Fetches the active geofence list from the server and passes it to GeofenceManager.register.
 * enqueue keeps at most one sync under a fixed unique name. doWork returns success without
 * fetching when config is absent or geofencing is off, and asks for a retry only when the list
 * comes back null.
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
import com.veltavia.push.internal.core.SdkContext
import com.veltavia.push.internal.geofence.GeofenceManager
import com.veltavia.push.internal.repository.PushRepository
import java.util.concurrent.TimeUnit

/**
 * Pull the current set of active geofences. On success we hand off to
 * [GeofenceManager.register]; when the list can't be fetched the work
 * is retried.
 *
 * No-op when geofencing isn't enabled on this app.
 */
internal class GeofenceSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val storage = SdkContext.storage(applicationContext)
        // Returning success rather than failure ends the job quietly; a later enqueue starts a
        // fresh check.
        if (!storage.hasConfig() || !storage.geofenceEnabled) return Result.success()

        val repo = PushRepository(SdkContext.api(applicationContext))
        // A null list means the fetch failed; retry reruns the job with the backoff set in
        // enqueue, 15 seconds growing exponentially.
        val geofences = repo.activeGeofences() ?: return Result.retry()
        GeofenceManager.register(applicationContext, geofences)
        return Result.success()
    }

    companion object {
        private const val UNIQUE = "veltavia-geofence-sync"

        fun enqueue(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<GeofenceSyncWorker>()
                    .setConstraints(defaultConstraints())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                    .setInputData(Data.EMPTY)
                    .build()
            )
        }
    }
}
