package com.torvavel.reporter.ui

/**
 * Turns notification taps into route requests, each with its own id from a
 * running counter.
 */
class RouteRequests {

    /**
     * It is pre-incremented, so the first id is 1 and each request gets the next.
     */
    private var taps = 0L

    /** A tap without a route makes no request. */
    fun of(route: String?): RouteRequest? =
        route?.let { RouteRequest(it, ++taps) }
}
