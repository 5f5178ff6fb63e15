package com.torvavel.reporter.ui

/** One navigation request from a notification tap. [id] is the counter value at
 * the moment of the tap, so two taps on the same route are still two requests. */
data class RouteRequest(val route: String, val id: Long)
