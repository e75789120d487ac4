// Stand-in for Play Services' geofencing API (see Geofence.kt). The service's transition intent
// carries the extras named below; fromIntent reads them back.
package com.google.android.gms.location

import android.content.Intent

class GeofencingEvent private constructor(
    val errorCode: Int,
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>?,
) {
    fun hasError(): Boolean = errorCode != NO_ERROR

    companion object {
        const val EXTRA_ERROR_CODE = "gms.location.geofence.error"
        const val EXTRA_TRANSITION = "gms.location.geofence.transition"
        const val EXTRA_REQUEST_IDS = "gms.location.geofence.requestIds"
        private const val NO_ERROR = -1

        /** Null for an intent that carries no geofencing data. */
        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent? {
            if (!intent.hasExtra(EXTRA_ERROR_CODE) && !intent.hasExtra(EXTRA_TRANSITION)) return null
            val error = intent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR)
            val transition = intent.getIntExtra(EXTRA_TRANSITION, -1)
            val triggering = intent.getStringArrayExtra(EXTRA_REQUEST_IDS)?.map { id ->
                object : Geofence { override val requestId = id }
            }
            return GeofencingEvent(error, transition, if (error == NO_ERROR) triggering else null)
        }
    }
}
