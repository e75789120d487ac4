package com.veltavia.push

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import com.google.android.gms.location.GeofencingClient
import com.veltavia.backend.VeltaviaBackendStandIn
import com.veltavia.push.internal.core.SdkContext
import com.veltavia.push.internal.messaging.VeltaviaMessagingService
import com.veltavia.push.internal.storage.SecureStorage
import com.veltavia.push.internal.util.Logger
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part, which an Android device and the app's merged manifest would do: a validated
 * network, and WorkManager initialised. Also forgets what a previous test left in process-wide state.
 */
object RobolectricHost {

    val context: Context get() = RuntimeEnvironment.getApplication()

    fun reset() {
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        for (name in listOf("appContext", "apiCache")) {
            SdkContext::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        SecureStorage::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Logger.enabled = false
        GeofencingClient.registered.clear()
    }

    fun start(context: Context) {
        validateNetwork(context)
        WorkManager.initialize(context, Configuration.Builder().build())
    }

    /** The SDK's messaging service, as FCM starts it. */
    fun messagingService(): VeltaviaMessagingService =
        Robolectric.buildService(VeltaviaMessagingService::class.java).create().get()

    /** WorkManager's CONNECTED constraint needs a validated network, which Robolectric's isn't. */
    fun validateNetwork(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper until no work is waiting for its first run or running. */
    fun drainWork(context: Context = this.context): List<WorkInfo> {
        val all = WorkQuery.fromStates(*WorkInfo.State.values())
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val infos = WorkManager.getInstance(context).getWorkInfos(all).get()
            if (infos.all { it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0) }) {
                return infos
            }
            Thread.sleep(20)
        }
        fail("work did not settle")
        return emptyList()
    }
}

/** A test of the SDK against the back end stand-in, on a fresh host; [initialize] configures the SDK for it. */
abstract class BackEndTest {

    protected val context: Context get() = RobolectricHost.context
    protected val storage: SecureStorage get() = SecureStorage.get(context)
    protected lateinit var backend: VeltaviaBackendStandIn

    protected open fun geofences(): List<VeltaviaBackendStandIn.ActiveGeofence> = emptyList()

    @Before
    fun startHost() {
        backend = VeltaviaBackendStandIn(0, "acme", "key-1", geofences())
        RobolectricHost.reset()
        RobolectricHost.start(context)
    }

    /** Lets this test's work end here, so none of it reaches the next test's back end. */
    @After
    fun stopHost() {
        RobolectricHost.drainWork()
        WorkManager.getInstance(context).cancelAllWork().result.get()
        backend.close()
    }

    protected fun messagingService() = RobolectricHost.messagingService()

    protected fun initialize(sdkKey: String = "key-1") =
        VeltaviaPush.initialize(context, VeltaviaConfig(backend.url, "app-1", sdkKey, "acme"))
}
