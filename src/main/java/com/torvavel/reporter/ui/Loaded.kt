package com.torvavel.reporter.ui

/**
 * UI states for a screen that loads data.
 * Distinguishes a cold load (nothing to show) from a background refresh
 * (keep showing current content).
 */
sealed interface Loaded<out T> {
    /**
     * Cold load with nothing to show yet.
     */
    data object Loading : Loaded<Nothing>
    /**
     * While refreshing is true, value stays on screen during a background reload.
     */
    data class Content<T>(val value: T, val refreshing: Boolean = false) : Loaded<T>
    /**
     * A problem to show. [signedOut] marks that the session is gone; [noTenant] marks
     * that there is no tenant.
     */
    data class Problem(
        val message: String,
        val signedOut: Boolean = false,
        val noTenant: Boolean = false,
    ) : Loaded<Nothing>
}
