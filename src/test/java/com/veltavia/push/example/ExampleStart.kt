package com.veltavia.push.example

import com.veltavia.backend.VeltaviaBackendStandIn
import com.veltavia.push.RobolectricHost
import com.veltavia.push.VeltaviaPush
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The README's start: Robolectric hosts [ExampleApp], FCM hands it a token, the app registers a
 * user, and what the back end stand-in then holds is printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleStart {

    companion object {
        private lateinit var backend: VeltaviaBackendStandIn

        @JvmStatic
        @BeforeClass
        fun startBackEnd() {
            // Started once for the class, on the port ExampleApp reads and with the username and
            // key ExampleApp configures.
            backend = VeltaviaBackendStandIn(System.getProperty("backend.port", "8765").toInt(), "example", "example-key")
        }

        @JvmStatic
        @AfterClass
        fun stopBackEnd() = backend.close()
    }

    @Test
    fun run() {
        RobolectricHost.validateNetwork(RobolectricHost.context)
        // FCM can't issue a token under Robolectric, so one is handed in as FCM would.
        RobolectricHost.messagingService().onNewToken("example-fcm-token")
        VeltaviaPush.register("user-42")
        // Runs the queued registration so the back end holds the device before it is printed.
        RobolectricHost.drainWork()
        println("The back end holds ${backend.devices.size} device(s):")
        backend.devices.forEach { (token, device) -> println("  $token -> $device") }
    }
}
