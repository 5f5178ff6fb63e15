package com.torvavel.reporter.net

/**
 * A response/result that also carries the session deadline.
 */
interface CarriesSessionExpiry {
    /**
     * Nullable, so implementers may carry no deadline; callers must handle null.
     */
    val currentSessionExpiresAt: Long?
}
