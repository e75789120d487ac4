/*
 * Queues a tag map for delivery and later sends it to the server together with the locally stored
 * user reference. `enqueue` serializes the map to JSON in the work input data. It submits a
 * uniquely named one-time request that waits for a network connection. `doWork` reads that JSON
 * back, builds a `TagRequest` and maps the `PushRepository` outcome to a worker result.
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
import com.veltavia.push.internal.api.dto.TagRequest
import com.veltavia.push.internal.core.SdkContext
import com.veltavia.push.internal.repository.PushRepository
import com.veltavia.push.internal.util.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit

/** Sends tags for the registered user. Tags come from the input data, userRef from local storage. */
internal class TagWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val st = SdkContext.storage(applicationContext)
        // With no stored userRef no request can be built, so this returns failure rather than
        // retry and WorkManager does not reschedule it.
        val userRef = st.getUserRef() ?: run {
            Logger.w("TagWorker: no userRef; register first")
            return Result.failure()
        }
        val contentJson = inputData.getString(KEY_TAGS) ?: return Result.failure()
        // Parses the JSON written by `enqueue`. A parse exception ends the work as failure instead
        // of crashing the worker.
        val tags: Map<String, String> = try {
            Gson().fromJson(contentJson, object : TypeToken<Map<String, String>>() {}.type)
        } catch (e: Exception) {
            Logger.w("TagWorker: bad tags json", e)
            return Result.failure()
        }
        val repo = PushRepository(SdkContext.api(applicationContext))
        return repo.tag(TagRequest(userRef, tags)).toWorkerResult()
    }

    companion object {
        private const val KEY_TAGS = "tags"

        fun enqueue(context: Context, tags: Map<String, String>) {
            val data = workDataOf(KEY_TAGS to Gson().toJson(tags))
            // REPLACE cancels any pending request with this name, so only the latest map is sent.
            // On retry the delay starts at 15 seconds and grows exponentially.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "veltavia-tags", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<TagWorker>()
                    .setConstraints(defaultConstraints())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                    .setInputData(data)
                    .build()
            )
        }
    }
}
