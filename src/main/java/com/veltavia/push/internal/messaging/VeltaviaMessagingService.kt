package com.veltavia.push.internal.messaging

import com.veltavia.push.internal.storage.SecureStorage
import com.veltavia.push.internal.util.Logger
import com.veltavia.push.internal.work.AckWorker
import com.veltavia.push.internal.work.RegistrationWorker
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The SDK's [FirebaseMessagingService]:
 *
 *  - FCM token refresh -> persisted, and a forced re-registration is enqueued
 *    when the SDK is configured and a user is set.
 *  - Every received push carrying a positive `messageId` -> a DELIVERED ack
 *    enqueued through [AckWorker].
 *  - The notification is rendered via [NotificationPresenter].
 */
class VeltaviaMessagingService : FirebaseMessagingService() {

    /**
     * The new token is stored even when nothing else happens, so a later configuration or user set
     * can register with it.
     */
    override fun onNewToken(token: String) {
        Logger.i("onNewToken")
        val storage = SecureStorage.get(applicationContext)
        storage.fcmToken = token
        // Re-registration needs both a config and a user; without either, the stored token is
        // picked up later.
        if (storage.hasConfig() && storage.getUserRef() != null) {
            RegistrationWorker.enqueue(applicationContext, true)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A missing or non-numeric messageId becomes null, so no ack is queued for it.
        val messageId = message.data["messageId"]?.toLongOrNull()
        Logger.d("onMessageReceived messageId=$messageId data=${message.data.keys}")

        // DELIVERED ack is queued before display and sent regardless of whether UI is shown.
        if (messageId != null && messageId > 0L) {
            AckWorker.enqueue(applicationContext, messageId, AckWorker.EVENT_DELIVERED)
        }

        NotificationPresenter.show(applicationContext, message)
    }
}
