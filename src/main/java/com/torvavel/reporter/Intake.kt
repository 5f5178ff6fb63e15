package com.torvavel.reporter

import com.torvavel.parser.HdfcParser
import com.torvavel.parser.SenderId

/**
 * Recognized bank message in, queued record out. It enqueues exactly what
 * arrived. On-device parsing ([HdfcParser.parse]) is a pass/drop gate only:
 * it decides whether a message is forwarded at all, and its result is not
 * used otherwise.
 */
object Intake {
    fun accept(sender: String?, body: SmsBody, receivedAtMs: Long, sink: OutboxSink): Boolean {
        // A null or unrecognized sender returns here, which makes the non-null assertion below
        // hold.
        if (!SenderId.isHdfc(sender)) return false
        if (HdfcParser.parse(body.value()) == null) return false
        // Stores the raw body, not the parsed result.
        sink.enqueue(sender!!, body.value(), receivedAtMs)
        return true
    }
}
