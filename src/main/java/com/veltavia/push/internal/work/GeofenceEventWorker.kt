/*
 * Reports one geofence event for one geofence id to the server. enqueue stores the type, id and
 * optional user reference as input data and schedules a plain one-time job. doWork validates them,
 * fills in the user reference and time, and hands the request to PushRepository.geofenceEvent,
 * turning its outcome into the worker result.
 */
package com.veltavia.push.internal.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.veltavia.push.internal.api.dto.GeofenceEventRequest
import com.veltavia.push.internal.core.SdkContext
import com.veltavia.push.internal.repository.PushRepository
import com.veltavia.push.internal.util.TimeFormat
import java.util.concurrent.TimeUnit

/**
 * Ship a single geofence event for one geofenceId.
 */
internal class GeofenceEventWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val storage = SdkContext.storage(applicationContext)
        // Missing config ends the job as failure, so it is not retried.
        if (!storage.hasConfig()) return Result.failure()

        val type = inputData.getString(KEY_TYPE) ?: return Result.failure()
        // An absent id reads as -1 and is rejected, together with zero, by the next check.
        val geofenceId = inputData.getLong(KEY_GEOFENCE_ID, -1L)
        if (geofenceId <= 0L) return Result.failure()
        // When the caller passed null, the reference stored at run time is used, which may differ
        // from the one current when the event was enqueued.
        val userRef = inputData.getString(KEY_USER_REF)
            ?: storage.userRef

        val repo = PushRepository(SdkContext.api(applicationContext))
        return repo.geofenceEvent(
            GeofenceEventRequest(
                type = type,
                geofenceId = geofenceId,
                userRef = userRef,
                occurredAt = TimeFormat.nowIsoUtc(),
            )
        ).toWorkerResult()
    }

    companion object {
        private const val KEY_TYPE = "type"
        private const val KEY_GEOFENCE_ID = "geofenceId"
        private const val KEY_USER_REF = "userRef"

        fun enqueue(context: Context, type: String, geofenceId: Long, userRef: String?) {
            val input = workDataOf(
                KEY_TYPE to type,
                KEY_GEOFENCE_ID to geofenceId,
                KEY_USER_REF to userRef,
            )
            // Unlike AckWorker this job has no unique name, so each call schedules a separate
            // send, even for the same id and type.
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequestBuilder<GeofenceEventWorker>()
                    .setConstraints(defaultConstraints())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                    .setInputData(input)
                    .build()
            )
        }
    }
}
