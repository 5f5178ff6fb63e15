package com.torvavel.reporter.session

/** The posture the app is in. */
enum class AuthState {
    SIGNED_OUT,
    /**
     * Held when a device token exists but no live session does.
     */
    REPORTER_ONLY,
    SIGNED_IN,
}
