package com.veltavia.push

import android.app.NotificationManager
import android.content.Context
import com.veltavia.push.internal.storage.SecureStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest {

    private val context get() = RobolectricHost.context

    @Before
    fun setUp() {
        RobolectricHost.reset()
        RobolectricHost.start(context)
    }

    @Test
    fun initializeStoresTheConfigAndMakesTheDefaultChannel() {
        VeltaviaPush.initialize(context, VeltaviaConfig("http://127.0.0.1:1/", "app-1", "key-1", "acme"))

        val storage = SecureStorage.get(context)
        assertEquals("http://127.0.0.1:1/", storage.baseUrl)
        assertEquals("app-1", storage.appId)
        assertEquals("key-1", storage.sdkKey)
        assertEquals("acme", storage.username)
        val channels = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(channels.getNotificationChannel("veltavia_default"))
    }

    @Test
    fun blankConfigFieldsAreRefused() {
        assertThrows(IllegalArgumentException::class.java) { VeltaviaConfig(" ", "app", "key", "user") }
        assertThrows(IllegalArgumentException::class.java) {
            VeltaviaConfig.Builder().baseUrl("http://x/").appId("app").sdkKey("").username("user").build()
        }
    }

    @Test
    fun callsBeforeInitializeAreIgnored() {
        VeltaviaPush.register("user-1")
        VeltaviaPush.updateTags(mapOf("tier" to "gold"))

        assertNull(SecureStorage.get(context).userRef)
        assertNull(VeltaviaPush.getFcmToken())
        assertEquals(emptyList<Any>(), RobolectricHost.drainWork())
    }
}
