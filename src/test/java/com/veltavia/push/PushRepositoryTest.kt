/*
 * Checks how PushRepository turns the API's answers into results, using a dynamic proxy for
 * PushApiService whose every method returns what answer yields at that moment. Write calls become
 * SUCCESS, RETRY or FAIL, and activeGeofences becomes a list or null.
 */
package com.veltavia.push

import com.veltavia.push.internal.api.PushApiService
import com.veltavia.push.internal.api.dto.GeofenceDto
import com.veltavia.push.internal.api.dto.TagRequest
import com.veltavia.push.internal.repository.PushRepository
import com.veltavia.push.internal.repository.PushRepository.CallResult
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import java.io.IOException

/** How the repository turns the API's answers into results the workers act on. */
@RunWith(RobolectricTestRunner::class)
class PushRepositoryTest {

    private var answer: () -> Response<*> = { Response.success(Unit) }

    /**
     * A proxy can stand for PushApiService because it is an interface; a suspend method that
     * returns a value without suspending hands that value straight back to the caller.
     */
    @Suppress("UNCHECKED_CAST")
    private val api = java.lang.reflect.Proxy.newProxyInstance(
        PushApiService::class.java.classLoader, arrayOf(PushApiService::class.java)
    ) { _, _, _ -> answer() } as PushApiService

    private val repo = PushRepository(api)

    private fun error(code: Int): Response<*> = Response.error<Unit>(code, "{}".toResponseBody())

    private fun tag(): CallResult = runBlocking { repo.tag(TagRequest("u", emptyMap())) }

    @Test
    fun writeCallsMapStatusAndFailuresToResults() {
        assertEquals(CallResult.SUCCESS, tag())
        // 429 and 503 retry, 404 fails, and an IO error retries.
        answer = { error(429) }
        assertEquals(CallResult.RETRY, tag())
        answer = { error(503) }
        assertEquals(CallResult.RETRY, tag())
        answer = { error(404) }
        assertEquals(CallResult.FAIL, tag())
        answer = { throw IOException("connection refused") }
        assertEquals(CallResult.RETRY, tag())
    }

    @Test
    fun activeGeofencesIsNullOnFailureAndEmptyOnAnEmptyBody() {
        // A successful answer with a null body gives an empty list, so null means only that the
        // fetch failed.
        answer = { Response.success<List<GeofenceDto>>(null) }
        assertEquals(emptyList<GeofenceDto>(), runBlocking { repo.activeGeofences() })
        answer = { error(500) }
        assertNull(runBlocking { repo.activeGeofences() })
        answer = { throw IOException("timeout") }
        assertNull(runBlocking { repo.activeGeofences() })
    }
}
