package com.torvavel.reporter

/**
 * The credential store is temporarily unavailable.
 *
 * Callers treat this as a reason to retry later, not as a decision to unpair.
 */
class CredentialsUnavailableException(
    message: String = "credentials temporarily unavailable",
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
