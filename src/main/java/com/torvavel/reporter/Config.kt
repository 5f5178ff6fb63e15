package com.torvavel.reporter

/**
 * Build-constant endpoint configuration, in one place.
 *
 * [BASE_URL] is the default API root for every pairing and report call.
 */
object Config {
    /** The API root. */
    const val BASE_URL = "https://api.example"

    /** Reports posted per HTTP call. */
    const val MAX_REPORT_MESSAGES = 50

    /** Longest device name sent with a pair request. */
    const val MAX_DEVICE_NAME_CHARS = 64

    /** How far back a post-pair backfill reads. */
    const val BACKFILL_WINDOW_MS = 24L * 60 * 60 * 1000

    /** How many recent events the event log keeps. */
    const val EVENT_LOG_SIZE = 10
}
