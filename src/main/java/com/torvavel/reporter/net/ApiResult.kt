package com.torvavel.reporter.net

/**
 * The outcome of an [AppApi] call. Failures are values, not exceptions: callers `when` on the
 * variant and map it to user-facing text with [messageOr].
 */
sealed interface ApiResult<out T> {
    /** Success with a decoded value. */
    data class Ok<T>(val value: T) : ApiResult<T>

    /** The session is not accepted; the user has to sign in again. */
    data object Unauthorized : ApiResult<Nothing>

    /** A signed-in device with no tenant yet; [next] names the setup step to continue with. */
    data class NoTenant(val next: String) : ApiResult<Nothing>

    /** Too many attempts; [retryAfterSeconds] is the wait before the next one. */
    data class RateLimited(val retryAfterSeconds: Int) : ApiResult<Nothing>

    /** An error response carrying its [status], stable error [code], [messages] and [raw] body. */
    data class Failed(
        val status: Int,
        val code: String,
        val messages: List<String>,
        val raw: String = "",
    ) : ApiResult<Nothing>

    /** Could not reach the server at all; [cause] describes why. */
    data class Offline(val cause: String) : ApiResult<Nothing>
}
