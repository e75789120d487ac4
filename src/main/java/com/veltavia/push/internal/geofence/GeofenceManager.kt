/*
 * Turns geofences from the API into Play Services registrations that fire
 * GeofenceBroadcastReceiver. enable records the opt-in and, once fine location is granted,
 * enqueues GeofenceSyncWorker. register builds the geofences and adds them under one
 * PendingIntent. disable clears the flag and removes every geofence tied to that PendingIntent.
 * pendingIntent always uses the same request code and target, so removal matches what registration
 * added.
 */
package com.veltavia.push.internal.geofence

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.veltavia.push.internal.api.dto.GeofenceDto
import com.veltavia.push.internal.storage.SecureStorage
import com.veltavia.push.internal.util.Logger
import com.veltavia.push.internal.work.GeofenceSyncWorker
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

/**
 * Local geofence registration via Google Play Services [GeofencingClient].
 */
internal object GeofenceManager {

    /**
     * Loitering delay for DWELL: the device must stay 30 seconds inside a region before DWELL
     * fires.
     */
    private const val DWELL_DELAY_MS = 30_000
    private const val REQUEST_CODE = 1610

    fun enable(context: Context) {
        // The flag is saved before the permission check, so the opt-in persists even when
        // registration has to wait for the permission.
        SecureStorage.get(context).setGeofenceEnabled(true)
        if (!hasLocationPermission(context)) {
            // The sync worker is only enqueued once ACCESS_FINE_LOCATION is granted;
            // the host app calls again after granting it.
            Logger.w("enableGeofence: ACCESS_FINE_LOCATION not granted — request it, then call again")
            return
        }
        GeofenceSyncWorker.enqueue(context)
    }

    fun disable(context: Context) {
        SecureStorage.get(context).setGeofenceEnabled(false)
        // Removal is asynchronous and its listeners only log. The try catches errors thrown while
        // getting the client or starting the call.
        try {
            LocationServices.getGeofencingClient(context)
                .removeGeofences(pendingIntent(context))
                .addOnSuccessListener { Logger.i("geofences removed") }
                .addOnFailureListener { Logger.w("removeGeofences failed", it) }
        } catch (t: Throwable) {
            Logger.w("disable geofence failed", t)
        }
    }

    /**
     * Register geofences reported by the API. Skips when location permission is missing.
     */
    @SuppressLint("MissingPermission")
    fun register(context: Context, geofences: List<GeofenceDto>) {
        if (!hasLocationPermission(context)) {
            Logger.w("register geofences: location permission missing")
            return
        }
        // An empty list returns early and leaves any existing registrations untouched.
        if (geofences.isEmpty()) {
            Logger.i("no active geofences to register")
            return
        }
        val list = geofences.mapNotNull { g ->
            try {
                // Each geofence never expires and reports all three transitions. The numeric id
                // becomes the request id that the receiver parses back.
                Geofence.Builder()
                    .setRequestId(g.id.toString())
                    .setCircularRegion(g.lat, g.lon, g.radiusM)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setLoiteringDelay(DWELL_DELAY_MS)
                    .setTransitionTypes(
                        Geofence.GEOFENCE_TRANSITION_ENTER or
                            Geofence.GEOFENCE_TRANSITION_EXIT or
                            Geofence.GEOFENCE_TRANSITION_DWELL
                    )
                    .build()
            } catch (t: Throwable) {
                // One malformed geofence must not abort the whole batch.
                Logger.w("skip invalid geofence id=${g.id}", t)
                null
            }
        }
        // If every entry failed to build, nothing is sent to Play Services.
        if (list.isEmpty()) return
        // INITIAL_TRIGGER_ENTER makes Play Services send ENTER right away for regions the device
        // is already inside when they are registered.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(list)
            .build()
        LocationServices.getGeofencingClient(context)
            .addGeofences(request, pendingIntent(context))
            .addOnSuccessListener { Logger.i("registered ${list.size} geofence(s)") }
            .addOnFailureListener { Logger.w("addGeofences failed", it) }
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        // FLAG_UPDATE_CURRENT lets repeated calls share one PendingIntent. From Android 12 a
        // mutability flag is required, and it must be mutable so Play Services can add the
        // geofencing event extras.
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags or PendingIntent.FLAG_MUTABLE
        }
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
    }

    /**
     * Only fine location counts here, while DeviceInfoProvider also accepts coarse.
     */
    private fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
