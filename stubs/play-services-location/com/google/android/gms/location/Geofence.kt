// Stand-in for Play Services' geofencing API (com.google.android.gms.location), which needs the Play
// Services app that this host lacks. Only the members the SDK calls, written from those callers.
package com.google.android.gms.location

/** A circular region the geofencing service watches, known by its request id. */
interface Geofence {
    val requestId: String

    class Builder {
        private var requestId: String? = null
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var expiration = NEVER_EXPIRE
        private var loiteringDelay = 0
        private var transitionTypes = 0

        fun setRequestId(id: String) = apply { requestId = id }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = apply {
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
        }
        fun setExpirationDuration(millis: Long) = apply { expiration = millis }
        fun setLoiteringDelay(millis: Int) = apply { loiteringDelay = millis }
        fun setTransitionTypes(types: Int) = apply { transitionTypes = types }

        /** Refuses what can't be watched: no request id, no transition, or no real circle. */
        fun build(): Geofence {
            val id = requireNotNull(requestId) { "request id not set" }
            require(transitionTypes != 0) { "transition types not set" }
            require(latitude in -90.0..90.0) { "invalid latitude: $latitude" }
            require(longitude in -180.0..180.0) { "invalid longitude: $longitude" }
            require(radius > 0f) { "invalid radius: $radius" }
            return Region(id, latitude, longitude, radius, transitionTypes, expiration, loiteringDelay)
        }
    }

    /** What [Builder] makes: the region as the service keeps it. */
    data class Region(
        override val requestId: String,
        val latitude: Double,
        val longitude: Double,
        val radius: Float,
        val transitionTypes: Int,
        val expirationDuration: Long,
        val loiteringDelay: Int,
    ) : Geofence

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val GEOFENCE_TRANSITION_DWELL = 4
        const val NEVER_EXPIRE = -1L
    }
}
