package com.torvavel.reporter.net

import com.torvavel.reporter.HttpResponse
import com.torvavel.reporter.SessionExpiry
import com.torvavel.reporter.SessionRefused
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

/**
 * Calls the server and turns its reply into an ApiResult.
 */
class AppApi(
    private val sessionToken: () -> String?,
    private val io: CoroutineDispatcher,
) {
    private suspend fun <T> request(
        path: String,
        method: String,
        serializer: KSerializer<T>,
        bodyText: String?,
    ): ApiResult<T> {
        // Without a token no request is sent.
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")
        val http: HttpResponse = try {
            withContext(io) { call(method, path, headers, bodyText) }
        } catch (c: CancellationException) {
            // Cancellation is rethrown before the general catch so the coroutine still cancels and
            // is not reported as Offline.
            throw c
        } catch (e: Exception) {
            return ApiResult.Offline(e::class.java.simpleName)
        }
        if (http.code in 200..299) {
            return try {
                val parsed = appJson.decodeFromString(serializer, http.body)
                // Replies that carry a session expiry pass it on to SessionExpiry.
                val carried = parsed as? CarriesSessionExpiry
                carried?.currentSessionExpiresAt?.let { SessionExpiry.observed(it) }
                ApiResult.Ok(parsed)
            } catch (e: Exception) {
                // A 2xx reply whose body cannot be decoded is reported with its real status code,
                // never as Ok.
                ApiResult.Failed(
                    http.code,
                    "unreadable_response",
                    listOf("The server sent something this app could not read."),
                )
            }
        }
        val body = try {
            appJson.decodeFromString(ApiErrorBody.serializer(), http.body)
        } catch (e: Exception) {
            // An unreadable error body becomes an empty ApiErrorBody, so the defaults below still
            // apply.
            ApiErrorBody()
        }
        // A 401 on account deletion counts as a completed deletion.
        if (path == "/v1/app/account/delete" && http.code == 401) {
            @Suppress("UNCHECKED_CAST")
            return ApiResult.Ok(DeleteAccountResponse(true) as T)
        }
        // A 401 with "invalid_code" is a rejected code, not a dead session, so it falls through to
        // Failed without calling SessionRefused.
        if (http.code == 401 && body.error != "invalid_code") {
            SessionRefused.refused()
            return ApiResult.Unauthorized
        }
        if (http.code == 409 && body.error == "no_tenant") {
            return ApiResult.NoTenant(body.next ?: "/v1/app/tenant")
        }
        if (http.code == 429) {
            // With no retry hint, callers wait 60 seconds.
            return ApiResult.RateLimited(body.retryAfterSeconds ?: 60)
        }
        // A blank error code and an empty message list are replaced, and the raw body is kept.
        return ApiResult.Failed(
            http.code,
            body.error?.takeIf { it.isNotBlank() } ?: "request_failed",
            body.messages.ifEmpty { listOf("That did not work. Try again in a moment.") },
            http.body,
        )
    }

    // Payments.

    suspend fun payments(cursor: String?): ApiResult<OrdersResponse> =
        request("/v1/app/payments${query(listOf("cursor" to cursor))}", "GET", OrdersResponse.serializer(), null)

    // Credits.

    suspend fun credits(): ApiResult<CreditsResponse> =
        request("/v1/app/credits", "GET", CreditsResponse.serializer(), null)

    suspend fun dismissCredit(rrn: String): ApiResult<DismissResponse> =
        request("/v1/app/credits/${seg(rrn)}/dismiss", "POST", DismissResponse.serializer(), "{}")

}
