package com.torvavel.reporter.ui

import com.torvavel.reporter.NotificationFeedStatus

/** What the notification feed screen renders: where the feed stands + the three actions. */
class NotificationFeedUi(
    val status: NotificationFeedStatus,
    val onAgree: () -> Unit,
    val onOpenAccess: () -> Unit,
    val onTurnOff: () -> Unit,
)
