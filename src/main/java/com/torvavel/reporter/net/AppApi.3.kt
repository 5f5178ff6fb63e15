package com.torvavel.reporter.net

import com.torvavel.reporter.SessionExpiry
import com.torvavel.reporter.SessionRefused
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.serializer

/**
 * Each call returns an ApiResult instead of throwing; only coroutine cancellation escapes.
 */
class AppApi(
    /** The current session token, or null when signed out. */
    private val sessionToken: () -> String?,
    /** Runs blocking network off the calling thread. */
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {

    /**
     * Sends an authenticated POST and maps the response: the transport call, the error
     * mapping (`Offline` / `Failed` / `NoTenant` / `RateLimited` / `Unauthorized` and the
     * `invalid_code` carve-out), and the decoding of the text body.
     */
    private suspend inline fun <reified T> post(
        path: String,
        body: String = "{}",
    ): ApiResult<T> {
        // With no token the request is never sent, and SessionRefused is not reported; only a
        // server 401 reports it.
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")

        val response = try {
            withContext(io) { call("POST", path, headers, body) }
        } catch (e: CancellationException) {
            // Cancellation must be rethrown, and caught before the general Exception branch, so
            // the coroutine still stops rather than being reported as Offline.
            throw e
        } catch (e: Exception) {
            // Any other transport failure becomes Offline and keeps only the exception's simple
            // class name, such as "SocketTimeoutException".
            return ApiResult.Offline(e.javaClass.simpleName)
        }

        return when {
            // Any status from 200 to 299 counts as success and is decoded with the serializer for
            // T.
            response.code in 200..299 -> try {
                val decoded = appJson.decodeFromString(appJson.serializersModule.serializer<T>(), response.body)
                // Record the session expiry if this response carries one.
                when (decoded) {
                    is CarriesSessionExpiry -> decoded.currentSessionExpiresAt?.let { SessionExpiry.observed(it) }
                    else -> Unit
                }
                // Expiry is recorded only after the body decoded, so an unreadable success never
                // updates it.
                ApiResult.Ok(decoded)
            } catch (e: Exception) {
                // A 2xx body that fails to decode keeps the status code but drops the body.
                ApiResult.Failed(response.code, "unreadable_response",
                    listOf("The server sent something this app could not read."))
            }
            else -> {
                val err = try {
                    appJson.decodeFromString<ApiErrorBody>(response.body)
                } catch (e: Exception) {
                    // When the error body cannot be parsed, the checks below see a default
                    // ApiErrorBody, so the status code alone picks the branch.
                    ApiErrorBody() // unreadable error body
                }
                when {
                    // A 401 from the account-delete endpoint means the account is already
                    // gone, so it counts as a successful delete.
                    path == "/v1/app/account/delete" &&
                        response.code == HttpURLConnection.HTTP_UNAUTHORIZED ->
                        ApiResult.Ok(DeleteAccountResponse(true) as T)
                    // `invalid_code` is a bad code, not a refused session.
                    response.code == HttpURLConnection.HTTP_UNAUTHORIZED &&
                        err.error != "invalid_code" -> {
                        // A definitive refusal: report it here, once, for every caller.
                        SessionRefused.refused()
                        ApiResult.Unauthorized
                    }
                    // A 409 maps to NoTenant only with the "no_tenant" error; any other 409 falls
                    // through to Failed. With no next path it points to "/v1/app/tenant".
                    response.code == 409 && err.error == "no_tenant" ->
                        ApiResult.NoTenant(next = err.next ?: "/v1/app/tenant")
                    // Every 429 is rate limited, whatever its error field says. With no
                    // retryAfterSeconds the wait is 60 seconds.
                    response.code == 429 ->
                        ApiResult.RateLimited(err.retryAfterSeconds ?: 60)
                    else -> ApiResult.Failed(
                        code = response.code,
                        error = err.error.ifBlank { "request_failed" },
                        messages = err.messages.ifEmpty {
                            // The generic message is used only when the server sent no messages,
                            // and a blank error becomes "request_failed".
                            listOf("That did not work. Try again in a moment.")
                        },
                        body = response.body,
                    )
                }
            }
        }
    }

    /**
     * Sends an authenticated PUT. It runs the same auth and error mapping as [post].
     */
    private suspend inline fun <reified T> put(path: String, body: String): ApiResult<T> {
        // The PUT path has the same token check, cancellation handling and status mapping as post.
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")

        val response = try {
            withContext(io) { call("PUT", path, headers, body) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.Offline(e.javaClass.simpleName)
        }

        return when {
            response.code in 200..299 -> try {
                val decoded = appJson.decodeFromString(appJson.serializersModule.serializer<T>(), response.body)
                when (decoded) {
                    is CarriesSessionExpiry -> decoded.currentSessionExpiresAt?.let { SessionExpiry.observed(it) }
                    else -> Unit
                }
                ApiResult.Ok(decoded)
            } catch (e: Exception) {
                ApiResult.Failed(response.code, "unreadable_response",
                    listOf("The server sent something this app could not read."))
            }
            else -> {
                val err = try {
                    appJson.decodeFromString<ApiErrorBody>(response.body)
                } catch (e: Exception) {
                    ApiErrorBody()
                }
                when {
                    // Same condition as [post].
                    path == "/v1/app/account/delete" &&
                        response.code == HttpURLConnection.HTTP_UNAUTHORIZED ->
                        ApiResult.Ok(DeleteAccountResponse(true) as T)
                    response.code == HttpURLConnection.HTTP_UNAUTHORIZED &&
                        err.error != "invalid_code" -> {
                        SessionRefused.refused()
                        ApiResult.Unauthorized
                    }
                    // The 409 mapping must stay the same as in post.
                    response.code == 409 && err.error == "no_tenant" ->
                        ApiResult.NoTenant(next = err.next ?: "/v1/app/tenant")
                    response.code == 429 ->
                        ApiResult.RateLimited(err.retryAfterSeconds ?: 60)
                    else -> ApiResult.Failed(
                        code = response.code,
                        error = err.error.ifBlank { "request_failed" },
                        messages = err.messages.ifEmpty {
                            listOf("That did not work. Try again in a moment.")
                        },
                        body = response.body,
                    )
                }
            }
        }
    }

    /**
     * Requests a sign-in for [email]. Sent without a session token.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    suspend fun requestSignIn(email: String): ApiResult<SentResponse> {
        val path = "/v1/app/sessions/request"
        val body = body("email" to email)

        val response = try {
            // An empty header map means no session token is needed, so a signed-out user can still
            // request a sign-in.
            withContext(io) { call("POST", path, emptyMap(), body) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.Offline(e.javaClass.simpleName)
        }

        return when {
            response.code in 200..299 -> try {
                // This decodes straight into SentResponse, not a generic T.
                val decoded = appJson.decodeFromString<SentResponse>(response.body)
                // Record the session expiry if this response carries one.
                when (decoded) {
                    is CarriesSessionExpiry -> decoded.currentSessionExpiresAt?.let { SessionExpiry.observed(it) }
                    else -> Unit
                }
                ApiResult.Ok(decoded)
            } catch (e: Exception) {
                ApiResult.Failed(response.code, "unreadable_response",
                    listOf("The server sent something this app could not read."))
            }
            else -> {
                val err = try {
                    appJson.decodeFromString<ApiErrorBody>(response.body)
                } catch (e: Exception) {
                    ApiErrorBody() // unreadable error body
                }
                when {
                    // A 401 from the account-delete endpoint means the account is already
                    // gone, so it counts as a successful delete.
                    path == "/v1/app/account/delete" &&
                        response.code == HttpURLConnection.HTTP_UNAUTHORIZED ->
                        ApiResult.Ok(DeleteAccountResponse(true) as SentResponse)
                    // `invalid_code` is a bad code, not a refused session.
                    response.code == HttpURLConnection.HTTP_UNAUTHORIZED &&
                        err.error != "invalid_code" -> {
                        // A definitive refusal: report it here, once, for every caller.
                        SessionRefused.refused()
                        ApiResult.Unauthorized
                    }
                    response.code == 409 && err.error == "no_tenant" ->
                        ApiResult.NoTenant(next = err.next ?: "/v1/app/tenant")
                    response.code == 429 ->
                        ApiResult.RateLimited(err.retryAfterSeconds ?: 60)
                    else -> ApiResult.Failed(
                        code = response.code,
                        error = err.error.ifBlank { "request_failed" },
                        messages = err.messages.ifEmpty {
                            listOf("That did not work. Try again in a moment.")
                        },
                        body = response.body,
                    )
                }
            }
        }
    }

}
