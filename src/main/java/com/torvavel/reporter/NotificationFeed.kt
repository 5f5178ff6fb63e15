package com.torvavel.reporter

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Local state for the opt-in notification feed: did the user agree, when,
 * and which credits were already reported. Off by default.
 */
class NotificationFeed(
    private val queueClearer: () -> Unit = {},
    prefsFactory: () -> SharedPreferences,
) {
    // Opened lazily on first use, so constructing a feed touches no storage.
    private val prefs by lazy(prefsFactory)

    // The clearer opens the outbox only when invoked, so its failures stay
    // inside the guarded call in dropQueued.
    constructor(context: Context) : this(
        queueClearer = {
            Outbox(context.applicationContext).use { it.clear() }
        },
        prefsFactory = {
            context.applicationContext
                .getSharedPreferences(FILE, Context.MODE_PRIVATE)
        },
    )

    fun consented(): Boolean = prefs.getBoolean(KEY_CONSENT, false)

    /** Epoch millis the user agreed; 0 when never. */
    fun consentedAtMs(): Long = prefs.getLong(KEY_CONSENT_AT, 0L)

    /** Record an explicit agreement. Clears any prior state first, so every
     * grant starts fresh. */
    fun agree(nowMs: Long = System.currentTimeMillis()) =
        prefs.edit().clear().putBoolean(KEY_CONSENT, true).putLong(KEY_CONSENT_AT, nowMs).apply()

    /** Remove all local state. */
    fun revoke() {
        if (prefs.all.isEmpty()) return // nothing stored: write nothing
        // Clears consent, its time, the reported list and the liveness times alike.
        prefs.edit().clear().apply()
    }

    /** True when [credentialKey] was already reported. */
    fun hasReported(credentialKey: String): Boolean = seen().contains(credentialKey)

    fun markReported(credentialKey: String) {
        val list = seen()
        // A duplicate returns without a write, so the list keeps first-report order.
        if (credentialKey in list) return
        list.add(credentialKey)
        // The oldest entries drop first: with 256 stored, the 257th evicts the earliest, which
        // could then be reported again.
        while (list.size > MAX_SEEN) list.removeAt(0)
        // Synchronous: the record is written before this returns.
        prefs.edit().putString(KEY_SEEN, list.joinToString(",")).commit()
    }

    // Comma-joined storage. Empty pieces are filtered, so an absent or empty value gives an empty
    // list. Hex keys never contain commas.
    private fun seen(): MutableList<String> =
        (prefs.getString(KEY_SEEN, "") ?: "").split(',').filter { it.isNotEmpty() }.toMutableList()

    /**
     * Drops the pending queue. Best-effort: failures are ignored.
     */
    fun dropQueued() {
        // The lock lives in the companion, so clears from different instances never overlap.
        synchronized(QUEUE_LOCK) {
            try {
                queueClearer()
            } catch (e: Exception) {
                // Best-effort.
            }
        }
    }

    // Liveness, separate from consent: whether the feed is actually reachable.
    fun markHidden(nowMs: Long) = prefs.edit().putLong(KEY_HIDDEN, nowMs).apply()
    fun markOk(nowMs: Long) = prefs.edit().putLong(KEY_OK, nowMs).apply()
    // Both times are 0 until marked. The status reads hidden only when this is strictly later than
    // okMs.
    fun hiddenMs(): Long = prefs.getLong(KEY_HIDDEN, 0L)
    fun okMs(): Long = prefs.getLong(KEY_OK, 0L)

    companion object {
        const val FILE = "notification_feed"
        const val KEY_CONSENT = "consent"
        const val KEY_CONSENT_AT = "consent_at_ms"
        const val KEY_SEEN = "seen_credits"
        const val KEY_HIDDEN = "notif_hidden_ms"
        const val KEY_OK = "notif_ok_ms"
        const val MAX_SEEN = 256

        /**
         * Guards the pending queue; held while it is cleared.
         */
        val QUEUE_LOCK = Any()

        /** First 8 bytes of SHA-256 over sender and body, as hex. */
        @Throws(NoSuchAlgorithmException::class)
        fun credentialKey(sender: String, body: String): String {
            // The NUL separator keeps the split visible: sender "ab" with body "c" hashes
            // differently from "a" with "bc".
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$sender\u0000$body".toByteArray())
            // The 8 bytes give 16 hex characters; %02x pads, so every byte, negative ones
            // included, yields exactly two.
            return digest.take(8).joinToString("") { "%02x".format(it) }
        }
    }
}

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
