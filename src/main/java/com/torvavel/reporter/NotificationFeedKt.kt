@file:JvmName("NotificationFeedKt")

package com.torvavel.reporter

/**
 * Class name of the bank notification listener; must equal the listener's
 * `::class.java.name`.
 */
const val NOTIFICATION_LISTENER_CLASS =
    "com.torvavel.reporter.BankNotificationListener"

/** Feed status from consent state and live facts; the first match wins. */
internal fun notificationFeedStatus(
    consented: Boolean,
    hasDeviceToken: Boolean,
    accessGranted: Boolean,
    hiddenMs: Long,
    okMs: Long,
): NotificationFeedStatus = when {
    // Order matters: without consent the status is Off even when the token or access are also
    // missing.
    !consented -> NotificationFeedStatus.Off
    !hasDeviceToken -> NotificationFeedStatus.Reconnect
    !accessGranted -> NotificationFeedStatus.NeedsAccess
    // Strictly greater: equal times, including both 0 when never marked, count as On.
    hiddenMs > okMs -> NotificationFeedStatus.OnButHidden
    else -> NotificationFeedStatus.On
}

/**
 * Ends the notification feed: the reports it queued are dropped, then its consent and state go.
 * The pairing stays, for this phone's SMS feed.
 */
fun Credentials.endNotificationFeed(feed: NotificationFeed) {
    feed.dropQueued()
    feed.revoke()
}
