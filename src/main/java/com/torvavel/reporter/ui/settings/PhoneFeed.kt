package com.torvavel.reporter.ui.settings

/**
 * Turns the phone's state into the one piece of advice the user needs to hear.
 * Pure functions, so they need no device, permission or Context.
 */

/**
 * True when access is denied and the system will not show the request again,
 * even though it has been asked before.
 */
fun smsAccessBlocked(granted: Boolean, systemWillAskAgain: Boolean, everAsked: Boolean): Boolean =
    !granted && !systemWillAskAgain && everAsked

/** Queued for an hour with no contact counts as stuck. */
const val STUCK_AFTER_MS = 60L * 60L * 1000L

fun phoneFeedAdvice(s: PhoneFeedState, nowMs: Long): PhoneFeedAdvice {
    // Checked before pairing, so a phone lacking both hears only about permission.
    if (!s.permissionGranted) return PhoneFeedAdvice.AskForPermission
    if (!s.paired) return PhoneFeedAdvice.OfferToConnect
    // Nothing waiting means nothing needs doing.
    if (s.queued <= 0) return PhoneFeedAdvice.Working
    val lastSentMs = s.lastContactMs
    // Never having had contact counts as stuck straight away, and exactly STUCK_AFTER_MS
    // (3,600,000 ms) since the last contact already counts.
    val stuck = lastSentMs == null || (nowMs - lastSentMs) >= STUCK_AFTER_MS
    return if (stuck) PhoneFeedAdvice.Stuck(s.queued) else PhoneFeedAdvice.Working
}
