package com.torvavel.reporter

/** The five states of the feed, in the order they are checked. */
sealed interface NotificationFeedStatus {
    /**
     * Sealed, so a when over these five values needs no else branch.
     */
    data object Off : NotificationFeedStatus
    data object Reconnect : NotificationFeedStatus
    data object NeedsAccess : NotificationFeedStatus
    data object OnButHidden : NotificationFeedStatus
    data object On : NotificationFeedStatus
}
