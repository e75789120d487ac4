/*
 * Covers incoming FCM data messages, from VeltaviaMessagingService.onMessageReceived to the posted
 * notification and its DELIVERED ack, and taps routed through NotificationTapReceiver to READ and
 * CLICK acks and a started activity. Each notification is posted under its messageId as the
 * notification id, which is how posted finds it, and is already there when onMessageReceived
 * returns, while acks are checked only after drainWork. Message fields are strings, so the tests
 * also fix how words and numbers for priority, visibility, badge and actions are read, and the
 * limits kept on actions, groups and badges.
 */
package com.veltavia.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import com.veltavia.push.internal.messaging.NotificationTapReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** Pushes shown and acked, taps acked and opened, the app's own track calls. */
@RunWith(RobolectricTestRunner::class)
class MessagingJobsTest : BackEndTest() {

    private val notifications get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * A data-only RemoteMessage, handed straight to the service as FCM would.
     */
    private fun push(vararg data: Pair<String, String>) {
        messagingService().onMessageReceived(RemoteMessage.Builder("sender@fcm").setData(mapOf(*data)).build())
    }

    private fun posted(id: Int): Notification? = shadowOf(notifications).getNotification(id)

    /**
     * Each ack as message id and event type, e.g. 101 to DELIVERED.
     */
    private fun acks() = backend.acks.map { it["messageId"].asLong to it["eventType"].asString }

    @Test
    fun pushIsAckedAndShown() {
        initialize()
        // priority, badge and group land in the notification's priority, number and group; actions
        // is a JSON array, and an entry with no action still becomes a button.
        push(
            "messageId" to "101", "title" to "Sale", "body" to "Half off today", "channelId" to "promo",
            "priority" to "max", "badge" to "3", "group" to "offers",
            "actions" to """[{"title":"View","action":"veltavia://offer/7"},{"title":"Later"}]""",
        )
        RobolectricHost.drainWork()

        assertEquals(listOf(101L to "DELIVERED"), acks())
        val n = posted(101)!!
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half off today", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("promo", n.channelId)
        assertEquals(3, n.number)
        assertEquals("offers", n.group)
        assertEquals(listOf("View", "Later"), n.actions.map { it.title.toString() })
    }

    @Test
    fun silentPushesAreAckedAndNotShown() {
        initialize()
        // silent set to true and suppressUi set to yes both hide the notification, yet each
        // message is still acked as DELIVERED.
        push("messageId" to "102", "title" to "hidden", "silent" to "true")
        push("messageId" to "103", "title" to "hidden", "suppressUi" to "yes")
        RobolectricHost.drainWork()

        assertEquals(setOf(102L to "DELIVERED", 103L to "DELIVERED"), acks().toSet())
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun pushImageMakesABigPictureNotification() {
        // The SDK's own notification icon serves as the image, from a loopback server on a free
        // port.
        val png = File("src/main/res/drawable/ic_veltavia_notification.png").readBytes()
        val images = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        images.createContext("/banner.png") { ex ->
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        images.start()
        try {
            initialize()
            push("messageId" to "104", "title" to "Look", "image" to "http://127.0.0.1:${images.address.port}/banner.png")
        } finally {
            images.stop(0)
        }
        assertEquals(
            Notification.BigPictureStyle::class.java.name,
            posted(104)!!.extras.getString(Notification.EXTRA_TEMPLATE),
        )
    }

    @Test
    fun tapsAreAckedCancelledAndOpenTheirTarget() {
        // A launcher activity that also handles veltavia links, so both a tap on an action with a
        // link and a plain tap have an activity to start.
        val pm = shadowOf(context.packageManager)
        val main = ComponentName(context, "com.example.MainActivity")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("veltavia") })
        initialize()
        push("messageId" to "105", "title" to "Sale", "actions" to """[{"title":"View","action":"veltavia://offer/7"}]""")
        push("messageId" to "1051", "title" to "News")
        RobolectricHost.drainWork()
        val app = shadowOf(context as Application)

        // Tapping the action opens its link as a VIEW intent and cancels the notification.
        posted(105)!!.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("veltavia://offer/7", view.dataString)
        assertNull(posted(105))

        // A plain tap with no link falls back to the app's launcher activity.
        posted(1051)!!.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(app.nextStartedActivity.hasCategory(Intent.CATEGORY_LAUNCHER))
        RobolectricHost.drainWork()

        // Each tap adds READ and CLICK to the DELIVERED ack from the push.
        assertEquals(
            setOf(105L to "DELIVERED", 105L to "READ", 105L to "CLICK", 1051L to "DELIVERED", 1051L to "READ", 1051L to "CLICK"),
            acks().toSet(),
        )
    }

    @Test
    fun trackCallsSendTheirAcks() {
        initialize()
        VeltaviaPush.trackOpen(7)
        VeltaviaPush.trackClick(7)
        VeltaviaPush.trackConversion(7, "purchase")
        // A blank conversion type is sent with no conversionType, and message id 0 sends no ack.
        VeltaviaPush.trackConversion(8, " ")
        VeltaviaPush.trackOpen(0)
        RobolectricHost.drainWork()

        assertEquals(setOf(7L to "OPEN", 7L to "CLICK", 7L to "CONVERTED", 8L to "CONVERTED"), acks().toSet())
        val conversions = backend.acks.filter { it["eventType"].asString == "CONVERTED" }.associateBy { it["messageId"].asLong }
        assertEquals("purchase", conversions.getValue(7)["conversionType"].asString)
        assertTrue(conversions.getValue(8)["conversionType"] == null)
    }

    @Test
    fun priorityAndVisibilityFollowTheirWordsAndNumbers() {
        initialize()
        // Words give Notification priorities from -2 to 2 and numbers are clamped to that range,
        // e.g. 9 to 2 and -7 to -2; an unknown word such as loud gives 1.
        val cases = listOf("max" to 2, "low" to -1, "normal" to 0, "9" to 2, "-7" to -2, "loud" to 1)
        // Case i goes out as message 200 + i, so posted can find it by index.
        cases.forEachIndexed { i, (word, _) -> push("messageId" to "${200 + i}", "priority" to word) }
        assertEquals(cases.map { it.second }, cases.indices.map { posted(200 + it)!!.priority })

        push("messageId" to "210", "visibility" to "secret")
        push("messageId" to "211", "visibility" to "public")
        assertEquals(Notification.VISIBILITY_SECRET, posted(210)!!.visibility)
        assertEquals(Notification.VISIBILITY_PUBLIC, posted(211)!!.visibility)
    }

    @Test
    fun actionsGroupsAndBadgesKeepTheirLimits() {
        initialize()
        // Of four actions only the first three are kept.
        push("messageId" to "301", "actions" to """[{"title":"A"},{"title":"B"},{"title":"C"},{"title":"D"}]""")
        // An entry that is not an object, or whose title is blank, is skipped, leaving only A.
        push("messageId" to "302", "actions" to """["x",{"title":" "},{"title":"A"}]""")
        push("messageId" to "303", "groupSummary" to "true", "badge" to "-2")
        push("messageId" to "304", "group" to "g", "groupSummary" to "true")

        assertEquals(listOf("A", "B", "C"), posted(301)!!.actions.map { it.title.toString() })
        assertEquals(listOf("A"), posted(302)!!.actions.map { it.title.toString() })
        // groupSummary without a group sets no summary flag and a negative badge gives number 0;
        // with a group the flag is set.
        assertEquals(0, posted(303)!!.flags and Notification.FLAG_GROUP_SUMMARY)
        assertEquals(0, posted(303)!!.number)
        assertEquals(Notification.FLAG_GROUP_SUMMARY, posted(304)!!.flags and Notification.FLAG_GROUP_SUMMARY)
    }

    @Test
    fun tapWithoutMessageIdSendsNoAck() {
        initialize()
        // A tap intent without a messageId extra queues no work.
        NotificationTapReceiver().onReceive(context, Intent(context, NotificationTapReceiver::class.java))
        assertEquals(emptyList<Any>(), RobolectricHost.drainWork())
    }
}
