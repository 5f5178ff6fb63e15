package com.torvavel.reporter

/**
 * What to say about a payment that has just moved.
 *
 * route is where a tap should land, or null when a tap should open nothing.
 */
data class NotificationText(val title: String, val body: String, val route: String?)
