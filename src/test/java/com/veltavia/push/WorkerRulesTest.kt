package com.veltavia.push

import androidx.work.WorkInfo
import com.veltavia.push.internal.work.RegistrationWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The workers' branches for what is missing or failing. */
@RunWith(RobolectricTestRunner::class)
class WorkerRulesTest : BackEndTest() {

    /**
     * single() throws unless the drain yields exactly one work item.
     */
    private fun onlyWork(): WorkInfo = RobolectricHost.drainWork().single()

    @Test
    fun registrationFailsWithoutConfigAndRetriesWithoutToken() {
        RegistrationWorker.enqueue(context)
        assertEquals(WorkInfo.State.FAILED, onlyWork().state)

        initialize()
        VeltaviaPush.register("user-1")
        // No token stored, and FCM can't give one here: the work waits for a later try.
        val info = RobolectricHost.drainWork().single { !it.state.isFinished }
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // A count of 1 means one run that asked for a retry.
        assertEquals(1, info.runAttemptCount)
        assertTrue(backend.devices.isEmpty())
    }

    @Test
    fun tagsAndPreferencesFailWithoutAUser() {
        initialize()
        VeltaviaPush.updateTags(mapOf("tier" to "gold"))
        VeltaviaPush.setPreference("news", true)

        // all() is true for an empty list too, so the back-end check below is needed.
        assertTrue(RobolectricHost.drainWork().all { it.state == WorkInfo.State.FAILED })
        assertTrue(backend.tags.isEmpty() && backend.preferences.isEmpty())
    }

    @Test
    fun unregisterKeepsTheSessionWhenTheBackEndIsDown() {
        initialize()
        storage.userRef = "user-1"
        storage.fcmToken = "tok-1"
        RobolectricHost.drainWork()
        // The stopped server makes unregister retry, leaving stored user and token untouched.
        backend.close()

        VeltaviaPush.unregister()
        assertEquals(WorkInfo.State.ENQUEUED, onlyWork().state)
        assertEquals("user-1", storage.userRef)
        assertEquals("tok-1", storage.fcmToken)
    }
}
