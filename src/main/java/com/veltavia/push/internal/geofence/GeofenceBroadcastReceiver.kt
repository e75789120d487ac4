/*
 * Turns a geofence transition broadcast into one background work request per triggering geofence.
 * The broadcast is dropped when its event cannot be parsed, carries an error, or has a transition
 * other than enter, exit or dwell. Each work item is tagged with the transition name and the
 * stored user reference.
 */
package com.veltavia.push.internal.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.veltavia.push.internal.storage.SecureStorage
import com.veltavia.push.internal.util.Logger
import com.veltavia.push.internal.work.GeofenceEventWorker
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

/**
 * Entry point for Play Services GeofencingClient. Keeps work minimal (enqueue WorkManager).
 */
internal class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: run {
            Logger.w("geofence broadcast with null event")
            return
        }
        if (event.hasError()) {
            Logger.w("geofence event error code=${event.errorCode}")
            return
        }
        val type = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "ENTER"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "EXIT"
            Geofence.GEOFENCE_TRANSITION_DWELL -> "DWELL"
            else -> return
        }
        val storage = SecureStorage.get(context)
        val userRef = storage.getUserRef()
        val triggered = event.triggeringGeofences ?: emptyList()
        for (g in triggered) {
            // GeofenceManager registers each geofence with its numeric id as the request id. A
            // request id that does not parse as a Long is skipped rather than enqueued.
            val id = g.requestId.toLongOrNull() ?: continue
            GeofenceEventWorker.enqueue(context, type, id, userRef)
            Logger.d("geofence $type id=$id")
        }
    }
}
