package com.torvavel.reporter.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val ERROR_INVALID_CODE = "invalid_code"

/**
 * Typed client for the app's API.
 *
 * Every call sends the `apikey` and API version headers, and the device JWT as the
 * Authorization bearer when signed in.
 */
class AppApi(
    val transport: HttpTransport,
    val baseUrl: String,
    private val apiKey: String,
    private val jwtProvider: () -> String?,
) {
    /**
     * Base headers. [callerKey] is sent as the Idempotency-Key unless [keyPolicy] is
     * [IdempotencyKeyPolicy.NoKey] or no key is given.
     */
    private fun headers(
        keyPolicy: IdempotencyKeyPolicy,
        jsonBody: Boolean,
        callerKey: String? = null,
    ): Map<String, String> {
        val h = mutableMapOf(
            "apikey" to apiKey,
            API_VERSION_HEADER to API_VERSION,
        )
        if (jsonBody) h["Content-Type"] = "application/json"
        // An empty key counts as no key, so the header is never sent with a blank value.
        if (keyPolicy != IdempotencyKeyPolicy.NoKey && !callerKey.isNullOrEmpty()) {
            h[IDEMPOTENCY_KEY_HEADER] = callerKey
        }
        // The device JWT rides the Authorization bearer when signed in.
        jwtProvider()?.let { h["Authorization"] = "Bearer $it" }
        return h
    }

    /** Sends one request off the main thread and decodes the response. */
    suspend fun <T> call(
        method: String,
        path: String,
        keyPolicy: IdempotencyKeyPolicy,
        body: String? = null,
        callerKey: String? = null,
    ): ApiResult<T> {
        // Headers are rebuilt on every call, so the current JWT from jwtProvider is used and
        // Content-Type is sent only when there is a body.
        val headers = headers(keyPolicy, jsonBody = body != null, callerKey = callerKey)
        // The transport runs on the IO dispatcher, so this may be called from the main thread.
        val res = withContext(Dispatchers.IO) {
            transport.send(method, baseUrl + path, headers, body)
        }
        return decodeResponse(res)
    }
}

/** The decoded value of an [ApiResult.Ok], or null for any other variant. */
val <T> ApiResult<T>.valueOrNull: T?
    get() = (this as? ApiResult.Ok<T>)?.value

/** User-facing text for a failed result; empty for [ApiResult.Ok]. */
fun ApiResult<*>.messageOr(fallback: String): String = when (this) {
    is ApiResult.Ok -> ""
    is ApiResult.Failed -> {
        // Blank messages fall back, so users never see empty text; for example, ["", " "] joins to
        // " " and yields fallback.
        val joined = messages.joinToString(" ")
        if (joined.isNotBlank()) joined else fallback
    }
    ApiResult.Unauthorized -> "Sign in again."
    is ApiResult.NoTenant -> "Set up your account first."
    is ApiResult.RateLimited -> "Too many attempts. Try again in ${retryAfterSeconds}s."
    is ApiResult.Offline -> "Couldn't reach the server. Check your connection and try again."
}
