/*
 * Turns a received FCM RemoteMessage into a posted notification, reading each option from its data
 * map, while the notification block takes precedence for title, body and image. show exits early
 * on the silent or suppressUi flags. Otherwise it ensures the target channel exists, derives a
 * notification id, and builds broadcast PendingIntents to NotificationTapReceiver for the body tap
 * and for up to three buttons. Private helpers turn loosely typed strings into booleans, priority
 * and visibility constants, pre-O sound and vibration settings, and a downloaded image. The only
 * shared mutable state is the atomic fallback id counter.
 */
package com.veltavia.push.internal.messaging

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.veltavia.push.R
import com.veltavia.push.internal.util.Logger
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Renders an incoming push as an Android notification.
 *
 * Supported push fields:
 *  - title/body: `RemoteMessage.notification` OR payload `title`/`body`.
 *  - sound (pre-O only): custom uri, default on/off.
 *  - vibration/vibrate (pre-O only): default on/off, `0`/`1`, or a comma-separated pattern.
 *  - badge: notification number.
 *  - deepLink: passed to [NotificationTapReceiver].
 *  - priority: `max`/`high`/`normal`/`default`/`low`/`min` or numeric values.
 *  - group/groupKey: notification group key.
 *  - groupSummary: `true`/`false`, only applied when a group is set.
 *  - visibility: `public`/`private`/`secret`.
 *  - channelId: notification channel id.
 *  - silent: no notification UI is shown; DELIVERED ack is still sent by
 *    [VeltaviaMessagingService].
 *  - suppressUi: same as silent, no notification UI is shown.
 *  - actions: JSON array up to 3 buttons, each `{ "title": "...", "action": "..." }`.
 *
 * The content intent and all action intents route through [NotificationTapReceiver].
 */
internal object NotificationPresenter {

    private const val CHANNEL_ID = "veltavia_default"
    private const val CHANNEL_NAME = "Notifications"
    /**
     * Supplies ids for pushes whose messageId is missing, unparsable or zero. It is atomic so
     * concurrent show calls get distinct values; it starts at 1 for each process.
     */
    private val fallbackId = AtomicInteger(1)

    /**
     * Runs on the caller's thread and may block on the image download before posting. The lint
     * suppression covers the notify call at the end.
     */
    @SuppressLint("MissingPermission")
    fun show(context: Context, message: RemoteMessage) {
        val data: Map<String, String> = message.data
        val notification = message.notification
        // The title falls back from the notification block to the data title and then to the app
        // label, so a title is always set. The body falls back to an empty string.
        val title = notification?.title ?: data["title"] ?: appLabel(context)
        val body = notification?.body ?: data["body"].orEmpty()
        val image = notification?.imageUrl?.toString() ?: data["image"]
        // A missing or non-numeric messageId becomes 0, which later selects a fallback id.
        val messageId = data["messageId"]?.toLongOrNull() ?: 0L
        // A blank channelId is treated as absent and falls back to the default channel.
        val channelId = data["channelId"]?.takeIf { it.isNotBlank() } ?: CHANNEL_ID
        val silent = data["silent"].asBoolean()
        val suppressUi = data["suppressUi"].asBoolean()

        // Returns before any channel or intent work. The DELIVERED ack is the caller's job, not
        // done here.
        if (silent || suppressUi) {
            Logger.d("silent push — data delivered, no UI shown (messageId=$messageId)")
            return
        }

        // On O+ a notification posted to a channel that does not exist is not shown, so the
        // requested channel is created on demand first.
        ensureChannel(context, channelId)

        // For example, messageId 42 gives notifId 42, content request code 420 and action codes
        // 421 to 423. A messageId of 0 takes the next counter value instead.
        val notifId = if (messageId != 0L) messageId.toInt() else fallbackId.getAndIncrement()
        val tapIntent = Intent(context, NotificationTapReceiver::class.java).apply {
            putExtra(NotificationTapReceiver.EXTRA_MESSAGE_ID, messageId)
            putExtra(NotificationTapReceiver.EXTRA_NOTIF_ID, notifId)
            putExtra(NotificationTapReceiver.EXTRA_DEEPLINK, data["deepLink"])
        }
        // FLAG_UPDATE_CURRENT refreshes the extras when a request code is reused. FLAG_IMMUTABLE
        // is added only on API 23+, where it exists.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // The request code is notifId * 10 and the actions take notifId * 10 + 1..3, so taps on
        // different notifications and their actions don't overwrite each other's extras.
        val contentIntent = PendingIntent.getBroadcast(context, notifId * 10, tapIntent, piFlags)

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_veltavia_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(priorityFrom(data["priority"]))
            .setContentIntent(contentIntent)

        // An unknown or missing visibility leaves the builder default in place.
        visibilityFrom(data["visibility"])?.let { builder.setVisibility(it) }
        // Negative or non-numeric badges are ignored, while 0 is still applied.
        data["badge"]?.toIntOrNull()?.takeIf { it >= 0 }?.let { builder.setNumber(it) }
        (data["group"] ?: data["groupKey"])?.takeIf { it.isNotBlank() }?.let { group ->
            builder.setGroup(group)
            // The summary flag is only read inside this block, so it has no effect without a
            // non-blank group. group wins over groupKey when both are present.
            if (data["groupSummary"].asBoolean()) builder.setGroupSummary(true)
        }

        // Pre-O: sound/vibration set on the notification. O+: they come from the channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // vibration takes precedence over vibrate when both keys are present.
            applySoundAndVibration(builder, data["sound"], data["vibration"] ?: data["vibrate"])
        }

        // A failed download yields null. The code then uses the big-text style, or no style at all
        // when the body is empty. bigLargeIcon(null) hides the large icon in the expanded view.
        val bitmap = image?.let { downloadBitmap(it) }
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null as Bitmap?))
        } else if (body.isNotEmpty()) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        }

        // Malformed JSON is caught and logged, and the notification is still posted without
        // buttons.
        data["actions"]?.takeIf { it.isNotBlank() }?.let { actionsJson ->
            runCatching {
                val arr = JSONArray(actionsJson)
                // Only the first three array slots are examined, and a skipped slot is not
                // replaced by a later one. So [{}, a, b, c] yields just a and b.
                for (i in 0 until minOf(arr.length(), 3)) {
                    val a = arr.optJSONObject(i) ?: continue
                    val aTitle = a.optString("title").takeIf { it.isNotBlank() } ?: continue
                    val aIntent = Intent(context, NotificationTapReceiver::class.java).apply {
                        putExtra(NotificationTapReceiver.EXTRA_MESSAGE_ID, messageId)
                        putExtra(NotificationTapReceiver.EXTRA_NOTIF_ID, notifId)
                        // The button's action string is carried in the deep-link extra. A missing
                        // action gives an empty string from optString.
                        putExtra(NotificationTapReceiver.EXTRA_DEEPLINK, a.optString("action"))
                    }
                    val aPi = PendingIntent.getBroadcast(
                        context, notifId * 10 + i + 1, aIntent, piFlags,
                    )
                    builder.addAction(0, aTitle, aPi)
                }
            }.onFailure { Logger.w("failed to parse notification actions", it) }
        }

        // When the user has disabled notifications, the built notification is dropped, and show
        // gives its caller no signal of this.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
        } else {
            Logger.w("notifications disabled by user; skipping display (DELIVERED ack still sent)")
        }
    }

    /**
     * Creates the default channel, with the same pre-O and existing-channel behaviour as the
     * overload.
     */
    fun ensureChannel(context: Context) {
        ensureChannel(context, CHANNEL_ID)
    }

    /**
     * Does nothing below O or when the channel already exists, so name, importance and description
     * are set only on first creation. Custom channel ids use the id itself as the visible name.
     */
    fun ensureChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (mgr.getNotificationChannel(channelId) == null) {
            val name = if (channelId == CHANNEL_ID) CHANNEL_NAME else channelId
            NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH).apply {
                description = "VeltaVia push notifications"
            }.also { mgr.createNotificationChannel(it) }
        }
    }

    /**
     * Used only when neither source gives a title. Any failure while loading the label yields the
     * fixed string.
     */
    private fun appLabel(context: Context): String = runCatching {
        context.applicationInfo.loadLabel(context.packageManager).toString()
    }.getOrDefault("Notification")

    /**
     * Ignores case and surrounding whitespace. null and any unlisted value give false, so " Yes "
     * is true and "2" is false.
     */
    private fun String?.asBoolean(): Boolean =
        when (this?.trim()?.lowercase(Locale.ROOT)) {
            "true", "1", "yes", "on" -> true
            else -> false
        }

    private fun priorityFrom(raw: String?): Int {
        // Missing input yields high priority. Numbers are clamped to the NotificationCompat range,
        // so "5" gives PRIORITY_MAX (2) and "-7" gives PRIORITY_MIN (-2). Unknown words give
        // PRIORITY_HIGH.
        val v = raw?.trim()?.lowercase(Locale.ROOT) ?: return NotificationCompat.PRIORITY_HIGH
        return when (v) {
            "max" -> NotificationCompat.PRIORITY_MAX
            "high" -> NotificationCompat.PRIORITY_HIGH
            "normal", "default" -> NotificationCompat.PRIORITY_DEFAULT
            "low" -> NotificationCompat.PRIORITY_LOW
            "min" -> NotificationCompat.PRIORITY_MIN
            else -> (v.toIntOrNull() ?: NotificationCompat.PRIORITY_HIGH)
                .coerceIn(NotificationCompat.PRIORITY_MIN, NotificationCompat.PRIORITY_MAX)
        }
    }

    private fun visibilityFrom(raw: String?): Int? =
        when (raw?.trim()?.lowercase(Locale.ROOT)) {
            "public" -> NotificationCompat.VISIBILITY_PUBLIC
            "private" -> NotificationCompat.VISIBILITY_PRIVATE
            "secret" -> NotificationCompat.VISIBILITY_SECRET
            else -> null
        }

    private fun applySoundAndVibration(
        builder: NotificationCompat.Builder,
        sound: String?,
        vibration: String?,
    ) {
        // Default flags build up here so that sound and vibration defaults can both be applied by
        // one setDefaults call at the end.
        var defaults = 0

        // Empty values are ignored. An unparsable uri is logged rather than failing the
        // notification.
        sound?.trim()?.takeIf { it.isNotEmpty() }?.let { value ->
            when (value.lowercase(Locale.ROOT)) {
                "false", "off", "none", "silent", "no" -> builder.setSound(null)
                "true", "on", "yes", "default" -> defaults = defaults or NotificationCompat.DEFAULT_SOUND
                else -> runCatching { builder.setSound(Uri.parse(value)) }
                    .onFailure { Logger.w("invalid notification sound uri: $value", it) }
            }
        }

        // The off values set a one-element zero pattern. Any value not listed is read as a
        // comma-separated pattern.
        vibration?.trim()?.takeIf { it.isNotEmpty() }?.let { value ->
            when (value.lowercase(Locale.ROOT)) {
                "0", "false", "off", "none", "no" -> builder.setVibrate(longArrayOf(0))
                "1", "true", "on", "yes", "default" -> defaults = defaults or NotificationCompat.DEFAULT_VIBRATE
                else -> {
                    // Non-numeric parts are dropped, so "0, 200, x, 300" becomes [0, 200, 300]. If
                    // no part parses, no vibration is set.
                    val pattern = value.split(",").mapNotNull { it.trim().toLongOrNull() }
                    if (pattern.isNotEmpty()) builder.setVibrate(pattern.toLongArray())
                }
            }
        }

        // Skipped when neither default was requested, which leaves the builder's own defaults
        // untouched.
        if (defaults != 0) builder.setDefaults(defaults)
    }

    /**
     * Blocks for up to the 8 second connect and read timeouts. Any exception returns null,
     * including a malformed URL or a scheme whose connection is not an HttpURLConnection.
     */
    private fun downloadBitmap(url: String): Bitmap? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; doInput = true
        }
        try {
            // decodeStream returns null for data it cannot decode. The stream is closed and the
            // connection released either way.
            conn.inputStream.use(BitmapFactory::decodeStream)
        } finally {
            conn.disconnect()
        }
    }.getOrElse {
        // Logs the failure and returns null, so the notification is still posted without an image.
        Logger.w("notification image download failed", it); null
    }
}
