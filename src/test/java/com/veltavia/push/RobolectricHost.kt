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
import com.veltavia.push.internal.core.SdkContext
import com.veltavia.push.internal.storage.SecureStorage
import com.veltavia.push.internal.util.Logger
import org.junit.Assert.fail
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
