package com.torvavel.reporter.session

/**
 * Decide the posture from the stored facts.
 *
 * A stored session whose expiry has passed counts the same as no session at all, so
 * expiry is judged here rather than left to the server to discover.
 *
 * Kept free of storage and context, with the timestamp passed in, so the whole state
 * machine can be exercised directly.
 */
fun authStateOf(
    sessionToken: String?,
    sessionExpiresAt: Long,
    deviceToken: String?,
    nowSeconds: Long,
): AuthState =
    when {
        // A blank token counts as absent; expiry is exclusive, so expiresAt 1000 at now 1000
        // fails.
        !sessionToken.isNullOrBlank() && nowSeconds < sessionExpiresAt -> AuthState.SIGNED_IN
        // An expired session falls through to here.
        !deviceToken.isNullOrBlank() -> AuthState.REPORTER_ONLY
        else -> AuthState.SIGNED_OUT
    }
