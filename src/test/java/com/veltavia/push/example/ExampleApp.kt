package com.veltavia.push.example

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import com.veltavia.push.VeltaviaConfig
import com.veltavia.push.VeltaviaPush

/**
 * An app using the SDK. WorkManager is initialised here, as the startup provider of a merged
 * manifest would; the back end is the stand-in on this machine, at the port `backend.port` names.
 */
class ExampleApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // This comes before the SDK starts because the SDK's registration runs as WorkManager
        // jobs.
        WorkManager.initialize(this, Configuration.Builder().build())
        // This must match the port ExampleStart gives the back end, and both default to 8765.
        val port = System.getProperty("backend.port", "8765")
        VeltaviaPush.initialize(
            this,
            VeltaviaConfig.Builder()
                .baseUrl("http://127.0.0.1:$port/")
                .appId("example-app")
                .sdkKey("example-key")
                .username("example")
                .build(),
        )
    }
}
