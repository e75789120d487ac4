/*
 * Sends a single message-event acknowledgement to the server in the background. enqueue packs the
 * message id, event name and optional conversion type into WorkManager input data and schedules
 * one job per message and event. doWork later reads those keys back, stamps the current UTC time
 * and passes the request through PushRepository.ack, whose outcome becomes the worker's result.
 */
package com.veltavia.push.internal.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.veltavia.push.internal.api.dto.AckRequest
import com.veltavia.push.internal.core.SdkContext
import com.veltavia.push.internal.repository.PushRepository
import com.veltavia.push.internal.util.TimeFormat
import java.util.concurrent.TimeUnit

/**
 * Ship a delivery/read/open/click/converted ack for a single messageId.
 */
internal class AckWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Without stored config the job ends as failure rather than retry, so WorkManager drops it
        // for good.
        if (!SdkContext.storage(applicationContext).hasConfig()) return Result.failure()

        // A missing id reads as -1, which the check below rejects along with zero.
        val messageId = inputData.getLong(KEY_MESSAGE_ID, -1L)
        val event = inputData.getString(KEY_EVENT) ?: return Result.failure()
        if (messageId <= 0L) return Result.failure()
        val conversionType = inputData.getString(KEY_CONVERSION_TYPE)

        val repo = PushRepository(SdkContext.api(applicationContext))
        // occurredAt is taken when the job runs, not when it was enqueued, so a job held back by
        // constraints or backoff reports the later time.
        val request = AckRequest(
            messageId = messageId,
            eventType = event,
            occurredAt = TimeFormat.nowIsoUtc(),
            conversionType = conversionType,
        )
        return repo.ack(request).toWorkerResult()
    }

    companion object {
        /**
         * The five event names callers pass to enqueue; enqueue itself accepts any string without
         * checking it.
         */
        const val EVENT_DELIVERED = "DELIVERED"
        const val EVENT_READ = "READ"
        const val EVENT_OPEN = "OPEN"
        const val EVENT_CLICK = "CLICK"
        const val EVENT_CONVERTED = "CONVERTED"

        private const val KEY_MESSAGE_ID = "messageId"
        private const val KEY_EVENT = "event"
        private const val KEY_CONVERSION_TYPE = "conversionType"

        fun enqueue(
            context: Context,
            messageId: Long,
            event: String,
            conversionType: String? = null,
        ) {
            val input = workDataOf(
                KEY_MESSAGE_ID to messageId,
                KEY_EVENT to event,
                KEY_CONVERSION_TYPE to conversionType,
            )
            // One pending ack per message and event; later duplicates are dropped.
            val unique = "veltavia-ack-$messageId-$event"
            // For example messageId 42 with EVENT_OPEN gives the name "veltavia-ack-42-OPEN". Once
            // the earlier job under that name finishes, the same name can be enqueued again.
            // Retries start 15 seconds apart and grow exponentially.
            WorkManager.getInstance(context).enqueueUniqueWork(
                unique, ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<AckWorker>()
                    .setConstraints(defaultConstraints())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                    .setInputData(input)
                    .build()
            )
        }
    }
}
