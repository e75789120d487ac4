package com.veltavia.push.internal.messaging

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.veltavia.push.internal.util.Logger
import com.veltavia.push.internal.work.AckWorker

/**
 * Handles a tap on a notification.
 *
 * 1. Enqueues a client-side `READ` + `CLICK` Ack for the messageId.
 * 2. Dismisses the notification.
 * 3. Launches a view intent from the deep-link extra, else the app's launcher activity.
 */
class NotificationTapReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_MESSAGE_ID = "veltavia.messageId"
        const val EXTRA_DEEPLINK = "veltavia.deepLink"
        const val EXTRA_NOTIF_ID = "veltavia.notifId"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as 0, and the guard below treats 0 or less as "no message", so no
        // ack is sent.
        val messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, 0L)
        // The default is -1 because notification ids can be 0; only a negative value skips the
        // cancel.
        val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, -1)

        // 1. Record READ + CLICK acks.
        if (messageId > 0L) {
            // READ is enqueued before CLICK; both go out for a single tap.
            AckWorker.enqueue(context, messageId, AckWorker.EVENT_READ)
            AckWorker.enqueue(context, messageId, AckWorker.EVENT_CLICK)
            Logger.d("notification tapped — READ + CLICK acks for messageId=$messageId")
        }

        // 2. Dismiss the notification now that the user has interacted.
        if (notifId >= 0) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.cancel(notifId)
        }

        // 3. Launch an intent from deep-link, else open the app's launcher activity.
        try {
            val deepLink = intent.getStringExtra(EXTRA_DEEPLINK)
            val view = if (!deepLink.isNullOrBlank()) {
                Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
            } else null

            val launch = when {
                // The deep link is only used if some activity can handle it; otherwise the
                // launcher activity opens instead of startActivity throwing.
                view != null && view.resolveActivity(context.packageManager) != null -> view
                else -> context.packageManager.getLaunchIntentForPackage(context.packageName)
            }
            // The flag is required because a receiver has no activity task to start into.
            launch?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                ?.let { context.startActivity(it) }
        } catch (t: Throwable) {
            // Failures are logged and swallowed so a bad deep link never crashes the tap handler.
            Logger.w("failed to open app from notification", t)
        }
    }
}
