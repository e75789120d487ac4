package com.veltavia.push.model

/**
 * The kind of geofence transition.
 */
enum class GeofenceEventType {
    /**
     * Ordinals follow declaration order, so add new kinds at the end to keep existing ordinals.
     */
    ENTER,
    EXIT,
    DWELL,
}
