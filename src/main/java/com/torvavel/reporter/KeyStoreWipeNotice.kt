package com.torvavel.reporter

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the reason for a device-token wipe until a screen can tell the user
 * what happened. A durable marker makes the wipe surfaceable no matter which
 * screen opens next.
 */
object KeyStoreWipeNotice {
    private const val PREFS_NAME = "keystore_wipe"
    private const val KEY_REASON = "wipe_reason"

    /**
     * A second record before consume overwrites the earlier reason.
     */
    fun record(prefs: SharedPreferences, reason: String) {
        // Edit failures are swallowed so recording never throws; apply writes in the background.
        runCatching { prefs.edit().putString(KEY_REASON, reason).apply() }
    }

    fun consume(prefs: SharedPreferences): String? =
        runCatching {
            // Reading and removing together returns each reason once; later calls give null until
            // the next record.
            val reason = prefs.getString(KEY_REASON, null) ?: return@runCatching null
            prefs.edit().remove(KEY_REASON).apply()
            reason
        }.getOrNull()

    /** Never throws: a marker that cannot be written must not make token loss worse. */
    fun record(context: Context, reason: String) {
        runCatching {
            record(context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), reason)
        }
    }

    /** Null when no wipe happened since the last consume. */
    fun consume(context: Context): String? =
        runCatching {
            // Any failure, including opening the file, yields null, the same as no wipe.
            consume(
                context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
            )
        }.getOrNull()
}
