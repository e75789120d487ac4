/*
 * Declares the push back end's HTTP endpoints as Retrofit suspend calls, which ApiClientFactory
 * turns into a working client with Basic credentials and a base URL ending in a slash, so these
 * relative paths resolve under it. Each write call returns Response<Unit>, so callers learn only
 * the status, and the one read call returns the active geofences as a JSON list.
 */
package com.veltavia.push.internal.api

import com.veltavia.push.internal.api.dto.AckRequest
import com.veltavia.push.internal.api.dto.GeofenceDto
import com.veltavia.push.internal.api.dto.GeofenceEventRequest
import com.veltavia.push.internal.api.dto.PreferenceRequest
import com.veltavia.push.internal.api.dto.TagRequest
import com.veltavia.push.internal.api.dto.TokenRegisterRequest
import com.veltavia.push.internal.api.dto.TokenUnregisterRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The Veltavia back end's push API. Paths are relative to the configured base URL.
 */
interface PushApiService {

    @POST("api/push/tokens/register")
    suspend fun register(@Body body: TokenRegisterRequest): Response<Unit>

    @POST("api/push/tokens/unregister")
    suspend fun unregister(@Body body: TokenUnregisterRequest): Response<Unit>

    @POST("api/push/acks")
    suspend fun ack(@Body body: AckRequest): Response<Unit>

    @POST("api/push/geofence-events")
    suspend fun geofenceEvent(@Body body: GeofenceEventRequest): Response<Unit>

    @POST("api/push/preferences")
    suspend fun preference(@Body body: PreferenceRequest): Response<Unit>

    @POST("api/push/tags")
    suspend fun tag(@Body body: TagRequest): Response<Unit>

    /**
     * A successful answer may still carry a null body; PushRepositoryTest shows the repository
     * turning that into an empty list.
     */
    @GET("api/push/geofences/active")
    suspend fun activeGeofences(): Response<List<GeofenceDto>>
}
