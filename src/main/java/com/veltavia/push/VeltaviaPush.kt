/*
 * Exposes the SDK's static API, where each call becomes a queued worker job, a stored setting or a
 * logging switch. initialize must run first: it hands the context and config to SdkContext,
 * creates the notification channel and, when a user reference is already stored, queues a
 * replacing registration job. Every other method except setDebugLogging gets its context from
 * SdkContext.requireContext. When that yields null, the method returns early and nothing is
 * queued.
 */
package com.veltavia.push

import android.content.Context
import com.veltavia.push.internal.core.SdkContext
import com.veltavia.push.internal.geofence.GeofenceManager
import com.veltavia.push.internal.messaging.NotificationPresenter
import com.veltavia.push.internal.util.Logger
import com.veltavia.push.internal.work.AckWorker
import com.veltavia.push.internal.work.PreferenceWorker
import com.veltavia.push.internal.work.RegistrationWorker
import com.veltavia.push.internal.work.TagWorker
import com.veltavia.push.internal.work.UnregisterWorker

/**
 * Public entry point of the SDK.
 *
 * Lifecycle:
 *   1. `VeltaviaPush.initialize(context, config)` in Application.onCreate().
 *   2. `VeltaviaPush.register(userRef)` once you have a user identifier.
 *   3. `VeltaviaPush.trackOpen/Click/Conversion` from the notification intent.
 *   4. `VeltaviaPush.unregister()` at sign-out.
 *
 * Calls made before [initialize] are ignored.
 */
object VeltaviaPush {

    // ----------------------------------------------------------------------
    // Required setup
    // ----------------------------------------------------------------------

    /**
     * Initialise the SDK. Call from [android.app.Application.onCreate].
     */
    @JvmStatic
    fun initialize(context: Context, config: VeltaviaConfig) {
        // Context and config are handed to SdkContext before the storage lookup below, and before
        // any later requireContext call.
        SdkContext.init(context, config)
        NotificationPresenter.ensureChannel(context)
        // Refresh the registration if a user reference is already stored.
        if (SdkContext.storage(context).userRef != null) {
            // This runs on every initialize while a userRef is stored, so each app start re-queues
            // registration with the same replace = true call that register uses.
            RegistrationWorker.enqueue(context, replace = true)
            Logger.i("existing registration refreshed on init")
        }
        Logger.i("VeltaviaPush initialised (appId=${config.appId}, user=${config.username})")
    }

    // ----------------------------------------------------------------------
    // Identity
    // ----------------------------------------------------------------------

    /** Save the integrator's user identifier and (re-)register the device. */
    @JvmStatic
    fun register(userRef: String) {
        val ctx = SdkContext.requireContext() ?: return
        // The userRef is stored before the job is queued. initialize checks this same value on
        // later starts to decide whether to refresh the registration.
        SdkContext.storage(ctx).userRef = userRef
        RegistrationWorker.enqueue(ctx, replace = true)
        Logger.i("register(userRef=$userRef) enqueued")
    }

    /** Disable geofencing and enqueue unregistration of the device. */
    @JvmStatic
    fun unregister() {
        val ctx = SdkContext.requireContext() ?: return
        // Geofencing is turned off with the same call that disableGeofence uses, before the
        // unregistration job is queued.
        GeofenceManager.disable(ctx)
        UnregisterWorker.enqueue(ctx)
        Logger.i("unregister() enqueued")
    }

    /**
     * Tags are passed on exactly as given, and no key or value is checked here.
     */
    @JvmStatic
    fun updateTags(tags: Map<String, String>) {
        val ctx = SdkContext.requireContext() ?: return
        // The whole map goes into a single job, and only its size is logged.
        TagWorker.enqueue(ctx, tags)
        Logger.i("updateTags(${tags.size}) enqueued")
    }

    @JvmStatic
    fun updatePreferences(preferences: Map<String, Boolean>) {
        val ctx = SdkContext.requireContext() ?: return
        // One job is queued per entry: {news=true, promo=false} queues two jobs. An empty map
        // queues none, though the log still reports 0.
        for ((cat, opted) in preferences) PreferenceWorker.enqueue(ctx, cat, opted)
        Logger.i("updatePreferences(${preferences.size}) enqueued")
    }

    @JvmStatic
    fun setPreference(category: String, opted: Boolean) {
        val ctx = SdkContext.requireContext() ?: return
        PreferenceWorker.enqueue(ctx, category, opted)
        Logger.i("setPreference($category=$opted) enqueued")
    }

    // ----------------------------------------------------------------------
    // Location
    // ----------------------------------------------------------------------

    @JvmStatic
    fun enableGeofence() {
        val ctx = SdkContext.requireContext() ?: return
        // All location handling is left to GeofenceManager, and this method only resolves the
        // context and logs.
        GeofenceManager.enable(ctx)
        Logger.i("enableGeofence() requested")
    }

    @JvmStatic
    fun disableGeofence() {
        val ctx = SdkContext.requireContext() ?: return
        GeofenceManager.disable(ctx)
        Logger.i("disableGeofence() requested")
    }

    // ----------------------------------------------------------------------
    // Engagement tracking
    // ----------------------------------------------------------------------

    @JvmStatic
    fun trackOpen(messageId: Long) {
        val ctx = SdkContext.requireContext() ?: return
        // Ids that are not positive, such as 0 or -1, are dropped silently after the context
        // check. trackClick and trackConversion apply the same rule.
        if (messageId <= 0) return
        AckWorker.enqueue(ctx, messageId, AckWorker.EVENT_OPEN)
        Logger.i("trackOpen(messageId=$messageId) enqueued")
    }

    @JvmStatic
    fun trackClick(messageId: Long) {
        val ctx = SdkContext.requireContext() ?: return
        if (messageId <= 0) return
        AckWorker.enqueue(ctx, messageId, AckWorker.EVENT_CLICK)
        Logger.i("trackClick(messageId=$messageId) enqueued")
    }

    @JvmStatic
    @JvmOverloads
    fun trackConversion(messageId: Long, conversionType: String? = null) {
        val ctx = SdkContext.requireContext() ?: return
        if (messageId <= 0) return
        // null, "" and "  " all become a null extra, while "purchase" passes through unchanged.
        // The log line below still shows the raw argument.
        val extra = conversionType?.takeIf { it.isNotBlank() }
        AckWorker.enqueue(ctx, messageId, AckWorker.EVENT_CONVERTED, extra)
        Logger.i("trackConversion(messageId=$messageId, type=$conversionType) enqueued")
    }

    // ----------------------------------------------------------------------
    // Diagnostics
    // ----------------------------------------------------------------------

    @JvmStatic
    fun setDebugLogging(enabled: Boolean) {
        // This works without initialize, because no context is needed.
        Logger.setEnabled(enabled)
    }

    /**
     * Return the stored FCM token, or null when the SDK is not initialised
     * or no token is stored.
     */
    @JvmStatic
    fun getFcmToken(): String? {
        // The token is read from the same storage that holds userRef, so an uninitialised SDK
        // returns null just as a missing token does.
        val ctx = SdkContext.requireContext() ?: return null
        return SdkContext.storage(ctx).fcmToken
    }
}
