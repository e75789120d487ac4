package com.veltavia.push.internal.api.dto

/** The device registration; [deviceMeta] is built by DeviceInfoProvider. */
data class TokenRegisterRequest(
    val userId: String,
    val fcmToken: String,
    val sdkKey: String,
    val platform: String,
    val appId: String,
    val deviceMeta: Meta,
) {
    data class Meta(
        val countryCode: String?,
        val city: String?,
        val region: String?,
        val language: String?,
        val timezone: String?,
        val lat: Double?,
        val lon: Double?,
        val deviceBrand: String?,
        val deviceModel: String?,
        val androidVersion: String?,
        val appVersion: String?,
        val sdkVersion: String,
        val carrier: String?,
        val gmsAvailable: Boolean,
        val notificationEnabled: Boolean,
        val installationId: String,
        val androidId: String?,
    )
}

data class TokenUnregisterRequest(val fcmToken: String)

/** [eventType] is one of AckWorker's EVENT_ constants; [occurredAt] is ISO-8601 UTC. */
data class AckRequest(
    val messageId: Long,
    val eventType: String,
    val occurredAt: String,
    val conversionType: String? = null,
)

/** [type] is ENTER, EXIT or DWELL. */
data class GeofenceEventRequest(
    val type: String,
    val geofenceId: Long,
    val userRef: String?,
    val occurredAt: String,
)

data class PreferenceRequest(val userRef: String, val category: String, val opted: Boolean)

data class TagRequest(val userRef: String, val tags: Map<String, String>)

/** An active geofence from the back end: a circle of [radiusM] metres around [lat], [lon]. */
data class GeofenceDto(val id: Long, val lat: Double, val lon: Double, val radiusM: Float)
