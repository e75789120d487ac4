// Stand-in for Play Services' geofencing API (see Geofence.kt). There is no location service
// here: the client keeps what is registered for each PendingIntent, so a caller can see it, and a
// transition reaches the app when that PendingIntent is sent with GeofencingEvent's extras.
package com.google.android.gms.location

import android.app.PendingIntent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GeofencingClient internal constructor() {

    /** Adds the request's geofences under [pendingIntent]; one with the same request id is replaced. */
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        synchronized(registered) {
            val ids = request.geofences.map { it.requestId }.toSet()
            val kept = registered[pendingIntent]?.geofences.orEmpty().filter { it.requestId !in ids }
            registered[pendingIntent] = GeofencingRequest(kept + request.geofences, request.initialTrigger)
        }
        // This always succeeds, while Play Services fails without location permission and caps an
        // app at 100 geofences.
        return Tasks.forResult(null)
    }

    /** Removes every geofence registered with [pendingIntent]. */
    fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
        synchronized(registered) { registered.remove(pendingIntent) }
        return Tasks.forResult(null)
    }

    companion object {
        /** What the service watches, by the PendingIntent it sends transitions through. */
        @JvmStatic
        val registered = mutableMapOf<PendingIntent, GeofencingRequest>()
    }
}
