package com.torvavel.reporter.ui

/** Which entry the app offers: sign-in, or the reporter-only message. */
internal enum class Door {
    /** Offer sign-in. */
    SIGN_IN,

    /** Show the reporter-only message. */
    REPORTER_ONLY,
}
