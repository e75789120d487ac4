package com.veltavia.push

import androidx.work.WorkInfo
import com.veltavia.backend.VeltaviaBackendStandIn
import com.veltavia.push.internal.storage.SecureStorage
import com.veltavia.push.internal.work.RegistrationWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The workers' branches for what is missing or failing. */
@RunWith(RobolectricTestRunner::class)
class WorkerRulesTest {

    private val context get() = RobolectricHost.context
    private val storage get() = SecureStorage.get(context)
    private lateinit var backend: VeltaviaBackendStandIn

    @Before
    fun setUp() {
        backend = VeltaviaBackendStandIn(0, "acme", "key-1")
        RobolectricHost.reset()
        RobolectricHost.start(context)
    }

    @After
    fun tearDown() = backend.close()

    private fun initialize() =
        VeltaviaPush.initialize(context, VeltaviaConfig(backend.url, "app-1", "key-1", "acme"))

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
        assertEquals(1, info.runAttemptCount)
        assertTrue(backend.devices.isEmpty())
    }

    @Test
    fun tagsAndPreferencesFailWithoutAUser() {
        initialize()
        VeltaviaPush.updateTags(mapOf("tier" to "gold"))
        VeltaviaPush.setPreference("news", true)

        assertTrue(RobolectricHost.drainWork().all { it.state == WorkInfo.State.FAILED })
        assertTrue(backend.tags.isEmpty() && backend.preferences.isEmpty())
    }

    @Test
    fun unregisterKeepsTheSessionWhenTheBackEndIsDown() {
        initialize()
        storage.userRef = "user-1"
        storage.fcmToken = "tok-1"
        RobolectricHost.drainWork()
        backend.close()

        VeltaviaPush.unregister()
        assertEquals(WorkInfo.State.ENQUEUED, onlyWork().state)
        assertEquals("user-1", storage.userRef)
        assertEquals("tok-1", storage.fcmToken)
    }
}
