package com.torvavel.reporter

/**
 * Build-constant endpoint configuration, in one place.
 *
 * [BASE_URL] is the default API root for every pairing and report call.
 */
object Config {
    /**
     * The JVM system property that, when set, points both API roots at one other server (the
     * stand-in on a development machine). A phone never sets it.
     */
    const val API_ROOT_PROPERTY = "torvavel.api.root"

    /** The API root. */
    val BASE_URL: String get() = System.getProperty(API_ROOT_PROPERTY) ?: "https://api.example"

    /** The app API root that [com.torvavel.reporter.net.AppApi] is built with. */
    val APP_BASE_URL: String get() = System.getProperty(API_ROOT_PROPERTY) ?: "https://app-backend.example"

    /** Reports posted per HTTP call. */
    const val MAX_REPORT_MESSAGES = 50

    /** Longest device name sent with a pair request. */
    const val MAX_DEVICE_NAME_CHARS = 64

    /** How far back a post-pair backfill reads. */
    const val BACKFILL_WINDOW_MS = 24L * 60 * 60 * 1000

    /** How many recent events the event log keeps. */
    const val EVENT_LOG_SIZE = 10
}
