package com.torvavel.reporter

import android.app.Notification
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.torvavel.parser.SenderId

/**
 * The opt-in notification feed: the messages app's bank alerts, read from its notifications
 * and fed into the same intake as an SMS, once each.
 */
class BankNotificationListener : NotificationListenerService() {
    override fun onListenerConnected() {
        FeedConnections.connected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName != Telephony.Sms.getDefaultSmsPackage(this)) return
        val feed = NotificationFeed(this)
        if (!feed.consented()) return
        if (runCatching { TokenStore(this).deviceToken() }.getOrNull() == null) return
        val extras = sbn.notification.extras
        val sender = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        if (!SenderId.isHdfc(sender)) return
        val text = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT))
            ?.toString()
        // The phone hides a message's text from listeners when its privacy setting says so.
        if (text.isNullOrBlank()) {
            feed.markHidden(System.currentTimeMillis())
            return
        }
        feed.markOk(System.currentTimeMillis())
        val key = NotificationFeed.credentialKey(sender!!, text)
        if (feed.hasReported(key)) return
        val queued = Outbox(this).use { Intake.accept(sender, SmsBody(text), sbn.postTime, it) }
        if (!queued) return
        feed.markReported(key)
        ReportWorker.enqueue(this)
    }
}
