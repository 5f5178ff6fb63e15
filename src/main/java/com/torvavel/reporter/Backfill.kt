package com.torvavel.reporter

import android.content.Context
import android.database.SQLException
import android.provider.Telephony

/**
 * After pairing, feed recent existing bank SMS into the outbox so the owner sees
 * history immediately.
 *
 * The window is enforced in the query: only the last 24 hours are ever read.
 */
object Backfill {

    /** The oldest epoch-millis timestamp inside the window at [nowMs]. */
    fun windowStart(nowMs: Long): Long = nowMs - Config.BACKFILL_WINDOW_MS

    /**
     * Scan the inbox for credits received in the last 24 hours and enqueue the
     * ones the normal intake gate accepts.
     *
     * Requires READ_SMS. Returns how many messages were enqueued.
     */
    fun run(context: Context, nowMs: Long): Int {
        val app = context.applicationContext
        var enqueued = 0
        // The outbox is closed when the scan ends, including the early return for a null cursor.
        Outbox(app).use { outbox ->
            val cursor = app.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                arrayOf(
                    Telephony.Sms.ADDRESS,
                    Telephony.Sms.BODY,
                    Telephony.Sms.DATE,
                ),
                "${Telephony.Sms.DATE} >= ?",
                arrayOf(windowStart(nowMs).toString()),
                "${Telephony.Sms.DATE} ASC",
            ) ?: return 0
            // Rows come oldest first, so the outbox receives them in arrival order.
            cursor.use {
                while (it.moveToNext()) {
                    // Column indexes follow the projection order: address, body, date.
                    val sender = it.getString(0)
                    // A null body is read as empty text and left for Intake to reject.
                    val body = SmsBody(it.getString(1) ?: "")
                    val received = it.getLong(2)
                    try {
                        // Only accepted messages count toward the returned total.
                        if (Intake.accept(sender, body, received, outbox)) enqueued++
                    } catch (e: SQLException) {
                        // A failed insert skips this message; the scan keeps reading.
                    }
                }
            }
        }
        return enqueued
    }
}
