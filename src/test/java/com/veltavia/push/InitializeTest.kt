/*
 * Checks that initialize saves the config into SecureStorage and creates the veltavia_default
 * notification channel, that VeltaviaConfig refuses blank fields through both its constructor and
 * its builder, and that calls made before initialize store nothing and queue no work.
 */
package com.veltavia.push

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** [VeltaviaPush.initialize]; a user stored earlier is registered again in IdentityJobsTest. */
@RunWith(RobolectricTestRunner::class)
class InitializeTest : BackEndTest() {

    @Test
    fun initializeStoresTheConfigAndMakesTheDefaultChannel() {
        initialize()

        assertEquals(backend.url, storage.baseUrl)
        assertEquals("app-1", storage.appId)
        assertEquals("key-1", storage.sdkKey)
        assertEquals("acme", storage.username)
        val channels = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(channels.getNotificationChannel("veltavia_default"))
    }

    @Test
    fun blankConfigFieldsAreRefused() {
        // A base URL of only spaces is refused, like the empty sdkKey passed to the builder below.
        assertThrows(IllegalArgumentException::class.java) { VeltaviaConfig(" ", "app", "key", "user") }
        assertThrows(IllegalArgumentException::class.java) {
            VeltaviaConfig.Builder().baseUrl("http://x/").appId("app").sdkKey("").username("user").build()
        }
    }

    @Test
    fun callsBeforeInitializeAreIgnored() {
        VeltaviaPush.register("user-1")
        VeltaviaPush.updateTags(mapOf("tier" to "gold"))

        assertNull(storage.userRef)
        assertNull(VeltaviaPush.getFcmToken())
        // drainWork returns work in every state, so an empty list means nothing was ever enqueued.
        assertEquals(emptyList<Any>(), RobolectricHost.drainWork())
    }
}
