/*
 * Shared WorkManager helpers. They provide the network-connected constraint, a generic one-time
 * request with 15-second exponential backoff, and a mapping of repository call outcomes onto
 * worker results.
 */
package com.veltavia.push.internal.work

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import com.veltavia.push.internal.repository.PushRepository
import java.util.concurrent.TimeUnit

internal fun defaultConstraints(): Constraints =
    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

/**
 * `reified` lets `W` be passed as the type argument to `OneTimeWorkRequestBuilder`.
 */
internal inline fun <reified W : ListenableWorker> oneTimeRequest(
    data: Data = Data.EMPTY
): OneTimeWorkRequest =
    OneTimeWorkRequestBuilder<W>()
        .setConstraints(defaultConstraints())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
        .setInputData(data)
        .build()

/**
 * The `when` covers all three outcomes. A RETRY makes WorkManager run the work again under its
 * backoff policy.
 */
internal fun PushRepository.CallResult.toWorkerResult(): ListenableWorker.Result = when (this) {
    PushRepository.CallResult.SUCCESS -> ListenableWorker.Result.success()
    PushRepository.CallResult.RETRY -> ListenableWorker.Result.retry()
    PushRepository.CallResult.FAIL -> ListenableWorker.Result.failure()
}
