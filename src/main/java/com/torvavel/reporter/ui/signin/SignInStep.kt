package com.torvavel.reporter.ui.signin

/** The two screens of sign-in. */
sealed interface SignInStep {
    /**
     * The value is kept as typed; trimming and lowercasing happen only when it is sent.
     */
    data class Email(
        val value: String = "",
        val error: String? = null,
        /** True while a request is in flight. */
        val sending: Boolean = false,
    ) : SignInStep

    /**
     * The value holds only digits, at most six.
     */
    data class Code(
        /** The address the code was sent to. */
        val email: String,
        val value: String = "",
        val error: String? = null,
        val sending: Boolean = false,
    ) : SignInStep
}
