/*
 * Removes the stored FCM token from the server and clears the local session. The session is
 * cleared when no token exists or when the call ends SUCCESS or FAIL. It is kept on RETRY so the
 * rescheduled run still finds the token.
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
import com.veltavia.push.internal.api.dto.TokenUnregisterRequest
import com.veltavia.push.internal.core.SdkContext
import com.veltavia.push.internal.repository.PushRepository
import java.util.concurrent.TimeUnit

/** Unregisters the stored FCM token from the server and clears the local session unless a retry is due. */
internal class UnregisterWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val st = SdkContext.storage(applicationContext)
        val token = st.getFcmToken()
        // With no usable token there is nothing to remove on the server, so only local state is
        // cleared.
        if (token.isNullOrBlank()) {
            st.clearSession()
            return Result.success()
        }
        val repo = PushRepository(SdkContext.api(applicationContext))
        val outcome = repo.unregister(TokenUnregisterRequest(token))
        // Clearing before a RETRY would erase the token the next attempt needs.
        if (outcome != PushRepository.CallResult.RETRY) st.clearSession()
        return outcome.toWorkerResult()
    }

    companion object {
        private const val UNIQUE = "veltavia-unregister"

        /**
         * The input is empty because the worker reads the token from storage when it runs. REPLACE
         * keeps a single pending unregister.
         */
        fun enqueue(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE, ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<UnregisterWorker>()
                    .setConstraints(defaultConstraints())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                    .setInputData(Data.EMPTY)
                    .build()
            )
        }
    }
}
