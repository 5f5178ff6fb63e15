package com.torvavel.reporter.ui

/** What to do next once the user has agreed. */
internal enum class AfterAgree {
    /** Nothing; the common case. */
    NONE,
    /** Ask for the post-notifications permission. */
    ASK_POST_NOTIFICATIONS,
    /** Open the notification access settings. */
    OPEN_ACCESS,
}
