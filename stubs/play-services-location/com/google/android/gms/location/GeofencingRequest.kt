// Stand-in for Play Services' geofencing API (see Geofence.kt).
package com.google.android.gms.location

/** The geofences to add in one call, and which transition fires for those the device is inside. */
class GeofencingRequest internal constructor(val geofences: List<Geofence>, val initialTrigger: Int) {

    class Builder {
        private val geofences = mutableListOf<Geofence>()
        private var initialTrigger = INITIAL_TRIGGER_ENTER or INITIAL_TRIGGER_DWELL

        fun setInitialTrigger(trigger: Int) = apply { initialTrigger = trigger }
        fun addGeofences(list: List<Geofence>) = apply { geofences += list }

        fun build(): GeofencingRequest {
            require(geofences.isNotEmpty()) { "no geofence added" }
            return GeofencingRequest(geofences.toList(), initialTrigger)
        }
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
        const val INITIAL_TRIGGER_EXIT = 2
        const val INITIAL_TRIGGER_DWELL = 4
    }
}
