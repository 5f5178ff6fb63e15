package com.torvavel.reporter.ui.settings

/**
 * The facts the phone's advice is read from, assembled by the screen.
 */
data class PhoneFeedState(
    val permissionGranted: Boolean,
    val paired: Boolean,
    val tenantName: String?,
    val queued: Int,
    /** Time of the last contact, or null if there has been none. */
    val lastContactMs: Long?,
)
