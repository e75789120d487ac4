/*
 * Turns a category opt-in or opt-out into one-time background work. enqueue packs the category and
 * flag into the work input, and doWork later reads them back. doWork pairs them with the stored
 * userRef and posts them through PushRepository. A missing userRef or category ends the work as a
 * failure, so nothing is sent until it is enqueued again.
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
import com.veltavia.push.internal.api.dto.PreferenceRequest
import com.veltavia.push.internal.core.SdkContext
import com.veltavia.push.internal.repository.PushRepository
import com.veltavia.push.internal.util.Logger
import java.util.concurrent.TimeUnit

/** Sends a category opt-in/opt-out preference for the registered user, with retry/backoff. */
internal class PreferenceWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val storage = SdkContext.storage(applicationContext)
        val userRef = storage.userRef
            ?: run {
                Logger.w("PreferenceWorker: no userRef; register first")
                return Result.failure()
            }

        // The category is required. opted falls back to true if its key is absent, though enqueue
        // always sets it.
        val category = inputData.getString(KEY_CATEGORY) ?: return Result.failure()
        val opted = inputData.getBoolean(KEY_OPTED, true)

        val repo = PushRepository(SdkContext.api(applicationContext))
        // toWorkerResult decides whether the repository outcome becomes success, retry or failure.
        // Retries wait according to the backoff set in enqueue.
        return repo.preference(PreferenceRequest(userRef, category, opted)).toWorkerResult()
    }

    companion object {
        private const val KEY_CATEGORY = "category"
        private const val KEY_OPTED = "opted"

        fun enqueue(context: Context, category: String, opted: Boolean) {
            // The backoff starts at 15 seconds and grows exponentially each time doWork returns
            // retry.
            val request = OneTimeWorkRequestBuilder<PreferenceWorker>()
                .setConstraints(defaultConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .setInputData(workDataOf(KEY_CATEGORY to category, KEY_OPTED to opted))
                .build()
            // Unique per category so the latest opt-in state wins.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "veltavia-pref-$category",
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
