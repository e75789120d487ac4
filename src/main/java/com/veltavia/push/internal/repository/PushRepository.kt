package com.veltavia.push.internal.repository

import com.veltavia.push.internal.api.PushApiService
import com.veltavia.push.internal.api.dto.AckRequest
import com.veltavia.push.internal.api.dto.GeofenceDto
import com.veltavia.push.internal.api.dto.GeofenceEventRequest
import com.veltavia.push.internal.api.dto.PreferenceRequest
import com.veltavia.push.internal.api.dto.TagRequest
import com.veltavia.push.internal.api.dto.TokenRegisterRequest
import com.veltavia.push.internal.api.dto.TokenUnregisterRequest
import com.veltavia.push.internal.util.Logger
import retrofit2.Response

/**
 * Wrapper over [PushApiService]. The write calls return a [CallResult].
 */
class PushRepository(private val api: PushApiService) {

    /**
     * SUCCESS means done, RETRY means the caller may try again later, and FAIL means the request
     * is dropped.
     */
    enum class CallResult { SUCCESS, RETRY, FAIL }

    suspend fun register(body: TokenRegisterRequest) = call { api.register(body) }
    suspend fun unregister(body: TokenUnregisterRequest) = call { api.unregister(body) }
    suspend fun ack(body: AckRequest) = call { api.ack(body) }
    suspend fun geofenceEvent(body: GeofenceEventRequest) = call { api.geofenceEvent(body) }
    suspend fun preference(body: PreferenceRequest) = call { api.preference(body) }
    suspend fun tag(body: TagRequest) = call { api.tag(body) }

    /**
     * Fetches the server's active geofences. Returns the list on success
     * (empty if the body is missing), or null on any failure.
     */
    suspend fun activeGeofences(): List<GeofenceDto>? = try {
        val resp = api.activeGeofences()
        // A 2xx with no body yields an empty list, not null, so callers can tell "no geofences"
        // from "request failed".
        if (resp.isSuccessful) resp.body().orEmpty()
        else { Logger.w("activeGeofences HTTP ${resp.code()}"); null }
    } catch (e: Exception) {
        Logger.w("activeGeofences failed: ${e.message}", e)
        null
    }

    /**
     * Maps a Retrofit response to a [CallResult]: 2xx → SUCCESS; 429/5xx/exception → RETRY;
     * any other status → FAIL.
     */
    private suspend fun <T> call(block: suspend () -> Response<T>): CallResult = try {
        // Network and parse errors are thrown here and caught below as RETRY.
        val resp = block()
        when {
            resp.isSuccessful -> CallResult.SUCCESS
            // A 429 is treated like a server error because backing off may succeed, while other
            // 4xx responses would fail the same way again.
            resp.code() == 429 || resp.code() in 500..599 -> CallResult.RETRY
            else -> {
                Logger.w("API client error HTTP ${resp.code()} — not retrying")
                CallResult.FAIL
            }
        }
    } catch (e: Exception) {
        // Only Exception is caught, so Errors still propagate.
        Logger.w("API call failed (will retry): ${e.message}", e)
        CallResult.RETRY
    }
}
