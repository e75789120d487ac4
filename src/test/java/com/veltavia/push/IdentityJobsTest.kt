/*
 * Follows the identity calls from the public VeltaviaPush API through queued work to the back end,
 * which keeps devices keyed by FCM token and tags and preferences keyed by user. Tokens reach the
 * SDK through messagingService().onNewToken, as FCM would deliver them, and drainWork runs the
 * queued requests before each check.
 */
package com.veltavia.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Registration, tags, preferences, a new token and the diagnostics, from the public calls to the
 * back end stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class IdentityJobsTest : BackEndTest() {

    private fun newToken(token: String) = messagingService().onNewToken(token)

    @Test
    fun registerSendsTokenUserKeysAndDeviceMeta() {
        initialize()
        // The token comes first, since the back end files the device under it.
        newToken("tok-1")
        VeltaviaPush.register("user-1")
        RobolectricHost.drainWork()

        val device = backend.devices.getValue("tok-1")
        assertEquals("user-1", device["userId"].asString)
        assertEquals("key-1", device["sdkKey"].asString)
        assertEquals("app-1", device["appId"].asString)
        assertEquals("ANDROID", device["platform"].asString)
        val installationId = device.getAsJsonObject("deviceMeta")["installationId"].asString
        assertEquals(storage.installationId, installationId)

        // A second user on the same token replaces the device's user, while the installation id
        // stays the one SecureStorage made on first use.
        VeltaviaPush.register("user-2")
        RobolectricHost.drainWork()
        val again = backend.devices.getValue("tok-1")
        assertEquals("user-2", again["userId"].asString)
        assertEquals(installationId, again.getAsJsonObject("deviceMeta")["installationId"].asString)
    }

    @Test
    fun initializeRegistersAStoredUserAgain() {
        // Stored before initialize, as an earlier session would leave them; initialize alone must
        // register them again.
        storage.userRef = "user-1"
        storage.fcmToken = "tok-1"
        initialize()
        RobolectricHost.drainWork()

        assertEquals("user-1", backend.devices.getValue("tok-1")["userId"].asString)
    }

    @Test
    fun unregisterRemovesTheDeviceAndClearsTheSession() {
        initialize()
        newToken("tok-1")
        VeltaviaPush.register("user-1")
        RobolectricHost.drainWork()

        // The device is deleted and the user and token cleared, but hasConfig stays true because
        // clearSession keeps the saved config.
        VeltaviaPush.unregister()
        RobolectricHost.drainWork()

        assertTrue(backend.devices.isEmpty())
        assertNull(storage.userRef)
        assertNull(VeltaviaPush.getFcmToken())
        assertTrue(storage.hasConfig())
    }

    @Test
    fun tagsAndPreferencesReachTheBackEndForTheUser() {
        initialize()
        newToken("tok-1")
        VeltaviaPush.register("user-1")
        // Queued together with register before one drain; the back end ends up with every tag and
        // all three preferences under user-1, the setPreference one added to those from
        // updatePreferences.
        VeltaviaPush.updateTags(mapOf("tier" to "gold", "city" to "Oslo"))
        VeltaviaPush.updatePreferences(mapOf("news" to true, "offers" to false))
        VeltaviaPush.setPreference("sports", true)
        RobolectricHost.drainWork()

        assertEquals(mapOf("tier" to "gold", "city" to "Oslo"), backend.tags["user-1"])
        assertEquals(mapOf("news" to true, "offers" to false, "sports" to true), backend.preferences["user-1"])
    }

    @Test
    fun newTokenIsStoredAndSentOnlyWithAUser() {
        initialize()
        newToken("tok-1")
        RobolectricHost.drainWork()
        assertEquals("tok-1", VeltaviaPush.getFcmToken())
        // Without a user the token is only stored; once a user is registered, a new token
        // re-registers the device under that token.
        assertTrue(backend.devices.isEmpty())

        VeltaviaPush.register("user-1")
        RobolectricHost.drainWork()
        newToken("tok-2")
        RobolectricHost.drainWork()
        assertEquals("tok-2", VeltaviaPush.getFcmToken())
        assertEquals("user-1", backend.devices.getValue("tok-2")["userId"].asString)
    }

    @Test
    fun debugLoggingSwitchesTheSdkLogLines() {
        initialize()
        // setPreference writes a debug line, and Logger drops debug lines while debug logging is
        // off.
        fun logged() = ShadowLog.getLogsForTag("VeltaviaPush").any { it.msg.startsWith("setPreference(") }

        VeltaviaPush.setDebugLogging(false)
        VeltaviaPush.setPreference("news", true)
        assertFalse(logged())

        VeltaviaPush.setDebugLogging(true)
        VeltaviaPush.setPreference("news", true)
        assertTrue(logged())
    }
}
