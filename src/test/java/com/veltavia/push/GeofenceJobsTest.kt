/*
 * Drives the geofence path end to end: with location permission, enableGeofence queues work that
 * fetches the active geofences and registers them with GeofencingClient under one PendingIntent,
 * and crossings sent through that PendingIntent reach GeofenceBroadcastReceiver and become
 * geofence events on the back end. Each test starts through enabledFor or initialize, and calls
 * settle after any step that queues work or sends a broadcast, so assertions see the finished
 * state. The back end's geofence list comes from the geofences override, read when BackEndTest
 * builds the back end before each test.
 */
package com.veltavia.push

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.veltavia.backend.VeltaviaBackendStandIn.ActiveGeofence
import com.veltavia.push.internal.geofence.GeofenceBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Geofences enabled, disabled and crossed, with the geofencing stand-in in place of Play Services. */
@RunWith(RobolectricTestRunner::class)
class GeofenceJobsTest : BackEndTest() {

    // The third can't be a region (latitude past 90): it is skipped and the others registered.
    override fun geofences() = listOf(
        ActiveGeofence(11, 59.91, 10.75, 150f),
        ActiveGeofence(12, 59.92, 10.76, 200f),
        ActiveGeofence(13, 120.0, 10.0, 100f),
    )

    private fun grantLocation() =
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * drainWork settles the work first; idling the main looper once more then runs anything the
     * last finished job posted there.
     */
    private fun settle() {
        RobolectricHost.drainWork()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A static map of every PendingIntent handed to GeofencingClient with its request, cleared by
     * RobolectricHost.reset before each test.
     */
    private fun registered(): Map<PendingIntent, GeofencingRequest> = GeofencingClient.registered

    /**
     * Permission comes first, since without it enabling only saves the flag; the user is set
     * before enabling so transition events carry it, and single() fails unless exactly one
     * PendingIntent was registered.
     */
    private fun enabledFor(user: String): PendingIntent {
        grantLocation()
        initialize()
        storage.userRef = user
        VeltaviaPush.enableGeofence()
        settle()
        return registered().keys.single()
    }

    /**
     * The fill-in Intent's extras are merged into the saved one, as when Play Services adds the
     * transition and request ids; settle then lets the receiver's work reach the back end.
     */
    private fun transition(pi: PendingIntent, fill: Intent.() -> Unit) {
        pi.send(context, 0, Intent().apply(fill))
        settle()
    }

    /**
     * Each event the back end received, as its type and geofence id, e.g. ENTER to 11.
     */
    private fun events() = backend.geofenceEvents.map { it["type"].asString to it["geofenceId"].asLong }

    @Test
    fun enableRegistersTheBackEndGeofencesAndDisableRemovesThem() {
        val pi = enabledFor("user-1")

        assertEquals(GeofenceBroadcastReceiver::class.java.name, shadowOf(pi).savedIntent.component!!.className)
        val request = registered().getValue(pi)
        assertEquals(GeofencingRequest.INITIAL_TRIGGER_ENTER, request.initialTrigger)
        // Request ids are the back-end ids as strings; transitions name geofences by them, and an
        // id that does not parse, such as shop-11 below, sends nothing.
        val all = Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL
        assertEquals(
            listOf(
                Geofence.Region("11", 59.91, 10.75, 150f, all, Geofence.NEVER_EXPIRE, 30_000),
                Geofence.Region("12", 59.92, 10.76, 200f, all, Geofence.NEVER_EXPIRE, 30_000),
            ),
            request.geofences,
        )

        // Disabling removes the registration at once, with no work to drain; after enabling again,
        // unregister clears it too.
        VeltaviaPush.disableGeofence()
        assertTrue(registered().isEmpty())
        VeltaviaPush.enableGeofence()
        settle()
        VeltaviaPush.unregister()
        settle()
        assertTrue(registered().isEmpty())
    }

    @Test
    fun enableWithoutLocationPermissionOnlyStoresTheFlag() {
        initialize()
        VeltaviaPush.enableGeofence()

        assertTrue(storage.geofenceEnabled)
        // Without the permission no work is queued at all, rather than queued and failed.
        assertEquals(emptyList<WorkInfo>(), RobolectricHost.drainWork())
        assertTrue(registered().isEmpty())
    }

    @Test
    fun transitionsAreSentPerGeofenceWithTheUser() {
        val pi = enabledFor("user-1")
        transition(pi) {
            putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
            putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, arrayOf("11", "12"))
        }
        transition(pi) {
            putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_DWELL)
            putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, arrayOf("12"))
        }

        assertEquals(setOf("ENTER" to 11L, "ENTER" to 12L, "DWELL" to 12L), events().toSet())
        assertTrue(backend.geofenceEvents.all { it["userRef"].asString == "user-1" })
    }

    @Test
    fun errorsUnknownTransitionsAndOddIdsSendNothing() {
        val pi = enabledFor("user-1")
        transition(pi) {
            // An error code drops the event, even with a valid transition and a known id.
            putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000)
            putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
            putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, arrayOf("11"))
        }
        transition(pi) {
            // 3 is none of ENTER, EXIT or DWELL, so nothing is sent.
            putExtra(GeofencingEvent.EXTRA_TRANSITION, 3)
            putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, arrayOf("11"))
        }
        transition(pi) {
            putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
            putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, arrayOf("shop-11"))
        }

        assertTrue(events().isEmpty())
    }

    @Test
    fun syncDoesNothingWhenOffAndRetriesWhenTheFetchFails() {
        grantLocation()
        initialize()
        VeltaviaPush.enableGeofence()
        VeltaviaPush.disableGeofence()
        // Enable then disable still runs the sync job once; it succeeds without registering
        // anything, because the flag is already off when it runs.
        assertEquals(WorkInfo.State.SUCCEEDED, RobolectricHost.drainWork().single().state)
        assertTrue(registered().isEmpty())

        // With a key the back end rejects, the fetch fails and the job is retried rather than
        // failed, which drainWork leaves as ENQUEUED after one attempt.
        initialize(sdkKey = "wrong-key")
        VeltaviaPush.enableGeofence()
        val info = RobolectricHost.drainWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        assertTrue(registered().isEmpty())
    }
}
