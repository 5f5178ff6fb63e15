/*
 * Drives the bank-alert path under Robolectric: a notification from the default SMS app reaches
 * BankNotificationListener, is queued in the Outbox, is sent by the report work and confirms the
 * matching order on the server. It also covers the settings screen's 24-hour inbox rescan and the
 * feed card. That card links NotificationFeed's consent and reported-key memory, the Outbox and
 * TokenStore's device token. Each test first runs Harness.setUp, which clears the SMS inbox and
 * installs a synchronous WorkManager, and then makes MESSAGES the default SMS package.
 */
package com.torvavel.reporter

import android.Manifest
import android.app.Application
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.app.NotificationCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torvavel.reporter.Harness.see
import com.torvavel.reporter.Harness.seeTag
import com.torvavel.reporter.Harness.tapTag
import com.torvavel.reporter.net.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony

/** The messages app's bank alerts, the 24-hour scan and the feed card. */
@RunWith(AndroidJUnit4::class)
class FeedTest {
    /**
     * The rule starts no activity itself; screens come from Harness.launch and the rule only
     * finds, waits for and clicks nodes in them.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context get() = Harness.context
    /**
     * The cast lets shadowOf grant and deny runtime permissions on the application.
     */
    private val app get() = context as Application

    /**
     * Harness.setUp must run before anything touches the server, the key store or WorkManager, so
     * it comes first.
     */
    @Before fun setUp() {
        Harness.setUp()
        // The last test shows that a notification from another package leaves okMs unchanged. This
        // line makes MESSAGES the default SMS package, the sender that the posts built by posted
        // use.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(MESSAGES)
    }

    /**
     * Posts from MESSAGES use title as the sender and text as the body. A null text stands for an
     * alert whose body is hidden, as the last test uses it.
     */
    private fun posted(title: String, text: String?): StatusBarNotification {
        val n = NotificationCompat.Builder(context, "sms").setContentTitle(title).setContentText(text).build()
        return StatusBarNotification(MESSAGES, MESSAGES, 1, null, 0, 0, n, Process.myUserHandle(), null, 1000L)
    }

    /**
     * The alert's amount equals what the order asks, so once the work delivers it the server can
     * match it and confirm the order.
     */
    @Test
    fun aConsentedPhoneReportsABankAlertOnce() {
        val session = Harness.signIn()
        Harness.pairPhone(session)
        NotificationFeed(context).agree()
        val order = Harness.openOrder(session, "180")
        val listener = Robolectric.setupService(BankNotificationListener::class.java)
        val alert = posted("VM-HDFCBK", Harness.creditSms(Harness.payable(order)))

        listener.onNotificationPosted(alert)
        Harness.runReportWork()
        // This reads the order back through the app API as the signed-in account, to see the
        // server-side status.
        val after = runBlocking { (Harness.appApi { session }.order(order.intentId) as ApiResult.Ok).value.order }
        assertEquals("confirmed", after.status)

        // Posting the same notification a second time leaves the Outbox empty: the first copy was
        // already delivered and the repeat is not queued.
        listener.onNotificationPosted(alert)
        assertEquals(0, Outbox(context).use { it.count() })
    }

    @Test
    fun theScanFindsTheLastDaysCredits() {
        // The paired phone is needed so the scan has a device to report from. Both SMS permissions
        // are granted so the first rescan can read the inbox.
        Harness.pairPhone(Harness.signIn())
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        val now = System.currentTimeMillis()
        // The rows are one hour, two hours and two days old. Only the first two fall inside 24
        // hours, hence "2 payments found".
        com.torvavel.stubs.SmsInbox.ROWS += listOf(
            com.torvavel.stubs.SmsInbox.Row("VM-HDFCBK", Harness.creditSms(11100), now - 3_600_000),
            com.torvavel.stubs.SmsInbox.Row("VM-HDFCBK", Harness.creditSms(22200), now - 7_200_000),
            com.torvavel.stubs.SmsInbox.Row("VM-HDFCBK", Harness.creditSms(33300), now - 2 * 86_400_000),
        )
        Harness.launch("settings").use {
            rule.tapTag("feed-rescan")
            rule.see("Scanned the last 24 hours. 2 payments found.")
            // The phone delivered what it found.
            assertEquals(0, Outbox(context).use { it.count() })

            // RECEIVE_SMS stays granted. Losing only READ_SMS is enough for the rescan to report
            // that nothing could be scanned.
            shadowOf(app).denyPermissions(Manifest.permission.READ_SMS)
            rule.tapTag("feed-rescan")
            rule.see("SMS access is off, so nothing could be scanned.")
        }
    }

    @Test
    fun theFeedCardTurnsOnThroughTheDisclosureAndOff() {
        // Only a sign-in happens here and no pairPhone, so the feed starts in the Off state that
        // the card shows first.
        Harness.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Harness.launch("settings").use { scenario ->
            rule.see("Off.")
            rule.tapTag("notification-feed-turn-on")
            rule.seeTag("notification-disclosure-dialog")
            rule.tapTag("notification-disclosure-agree")
            // Agreeing records consent and a device token before listener access exists. The
            // screen then says it is almost on and starts the system's listener-detail settings
            // page.
            rule.see("Almost on. Allow notification access for Ledgerly in Android settings to finish.")
            assertTrue(NotificationFeed(context).consented())
            assertTrue(TokenStore(context).deviceToken() != null)
            scenario.onActivity { activity ->
                val opened = shadowOf(activity).nextStartedActivity
                assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", opened.action)
            }

            // A reported key and a queued entry are planted so the turn-off can be shown, by the
            // checks after the scenario closes, to clear both along with consent.
            NotificationFeed(context).markReported("k")
            Outbox(context).use { it.enqueue("VM-HDFCBK", "queued", 1) }
            rule.tapTag("notification-feed-turn-off")
            rule.see("Off.")
        }
        assertFalse(NotificationFeed(context).consented())
        assertFalse(NotificationFeed(context).hasReported("k"))
        assertEquals(0, Outbox(context).use { it.count() })
    }

    @Test
    fun hiddenAlertsAndTheFeedStatusRules() {
        Harness.pairPhone(Harness.signIn())
        val feed = NotificationFeed(context)
        feed.agree()
        val listener = Robolectric.setupService(BankNotificationListener::class.java)
        // A bank notification with no text moves hiddenMs past okMs, and the status becomes
        // OnButHidden.
        listener.onNotificationPosted(posted("VM-HDFCBK", null))
        assertTrue(feed.hiddenMs() > feed.okMs())
        assertEquals(NotificationFeedStatus.OnButHidden, notificationFeedStatus(true, true, true, feed.hiddenMs(), feed.okMs()))
        // A post with readable text updates okMs. With the time it read no longer behind the
        // hidden time, the status returns to On.
        listener.onNotificationPosted(posted("VM-HDFCBK", "Rs.1 credited, not a full alert"))
        assertEquals(NotificationFeedStatus.On, notificationFeedStatus(true, true, true, feed.hiddenMs(), feed.okMs()))
        // Other apps' notifications are not read at all.
        val before = feed.okMs()
        // The 2 ms pause makes sure that any okMs update from the next post would show up as a
        // different value.
        Thread.sleep(2)
        listener.onNotificationPosted(
            StatusBarNotification("com.chat", "com.chat", 1, null, 0, 0, posted("VM-HDFCBK", "x").notification, Process.myUserHandle(), null, 1L),
        )
        assertEquals(before, feed.okMs())

        // The three flags are checked in turn: the first off gives Off, the second off gives
        // Reconnect and the third off gives NeedsAccess. With all three on, equal times give On,
        // so OnButHidden needs the hidden time to be strictly later.
        assertEquals(NotificationFeedStatus.Off, notificationFeedStatus(false, false, false, 0, 0))
        assertEquals(NotificationFeedStatus.Reconnect, notificationFeedStatus(true, false, false, 0, 0))
        assertEquals(NotificationFeedStatus.NeedsAccess, notificationFeedStatus(true, true, false, 9, 0))
        assertEquals(NotificationFeedStatus.On, notificationFeedStatus(true, true, true, 5, 5))

        (0..NotificationFeed.MAX_SEEN).forEach { feed.markReported("key$it") }
        assertFalse(feed.hasReported("key0"))
        assertTrue(feed.hasReported("key1"))
        assertTrue(feed.hasReported("key${NotificationFeed.MAX_SEEN}"))
    }

    private companion object {
        /**
         * This package is set as the default SMS app in setUp and is the sender of every
         * notification built by posted.
         */
        const val MESSAGES = "com.google.android.apps.messaging"
    }
}
