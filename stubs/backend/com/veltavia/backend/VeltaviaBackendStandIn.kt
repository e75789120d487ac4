// Stand-in for the Veltavia back end, which is not to be had here: a small HTTP server on this
// machine that answers the routes of the SDK's PushApiService, written from that interface alone.
package com.veltavia.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listens on 127.0.0.1 at [port] (0 for any free one) and takes HTTP Basic [username]:[sdkKey],
 * as the SDK's client sends them. Devices are kept by FCM token, tags and preferences by user,
 * acks and geofence events in the order they came; [geofences] is what the active-geofences call
 * answers. One line is printed per request.
 */
class VeltaviaBackendStandIn(
    port: Int,
    private val username: String,
    private val sdkKey: String,
    private val geofences: List<ActiveGeofence> = emptyList(),
) : AutoCloseable {

    data class ActiveGeofence(val id: Long, val lat: Double, val lon: Double, val radiusM: Float)

    val devices = ConcurrentHashMap<String, JsonObject>()
    val tags = ConcurrentHashMap<String, MutableMap<String, String>>()
    val preferences = ConcurrentHashMap<String, MutableMap<String, Boolean>>()
    val acks = CopyOnWriteArrayList<JsonObject>()
    val geofenceEvents = CopyOnWriteArrayList<JsonObject>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL to give the SDK's config. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        route("POST", "tokens/register", "fcmToken") { devices[it.str("fcmToken")] = it }
        route("POST", "tokens/unregister", "fcmToken") { devices.remove(it.str("fcmToken")) }
        route("POST", "acks", "messageId", "eventType") { acks += it }
        route("POST", "geofence-events", "type", "geofenceId") { geofenceEvents += it }
        route("POST", "preferences", "userRef", "category", "opted") {
            preferences.getOrPut(it.str("userRef")) { ConcurrentHashMap() }[it.str("category")] =
                it.get("opted").asBoolean
        }
        route("POST", "tags", "userRef", "tags") { body ->
            val user = tags.getOrPut(body.str("userRef")) { ConcurrentHashMap() }
            body.getAsJsonObject("tags").entrySet().forEach { (k, v) -> user[k] = v.asString }
        }
        server.createContext("/api/push/geofences/active") { ex ->
            if (authorised(ex, "GET")) reply(ex, 200, Gson().toJson(geofences))
        }
        server.start()
    }

    private fun route(method: String, path: String, vararg required: String, keep: (JsonObject) -> Unit) {
        server.createContext("/api/push/$path") { ex ->
            if (!authorised(ex, method)) return@createContext
            val body = runCatching {
                JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject
                    .takeIf { b -> required.all { b.has(it) && !b.get(it).isJsonNull } }
            }.getOrNull()
            if (body == null) return@createContext reply(ex, 400, """{"error":"unreadable body"}""")
            runCatching { keep(body) }
                .onSuccess { reply(ex, 200, "{}") }
                .onFailure { reply(ex, 400, """{"error":"unreadable body"}""") }
        }
    }

    /** Answers 405 or 401 itself and returns false when the request can't go on. */
    private fun authorised(ex: HttpExchange, method: String): Boolean {
        val expected = "Basic " + Base64.getEncoder().encodeToString("$username:$sdkKey".toByteArray())
        return when {
            ex.requestMethod != method -> { reply(ex, 405, "{}"); false }
            ex.requestHeaders.getFirst("Authorization") != expected -> { reply(ex, 401, "{}"); false }
            else -> true
        }
    }

    private fun reply(ex: HttpExchange, status: Int, json: String) {
        println("back end: ${ex.requestMethod} ${ex.requestURI.path} -> $status")
        val bytes = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.str(name: String): String = get(name).asString

    override fun close() = server.stop(0)
}
