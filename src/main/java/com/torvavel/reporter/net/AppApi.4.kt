package com.torvavel.reporter.net

import com.torvavel.reporter.HttpResponse
import com.torvavel.reporter.SessionExpiry
import com.torvavel.reporter.SessionRefused
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * A plain blocking call taking method, path, headers and an optional body; every use below runs it
 * on the io dispatcher.
 */
internal typealias Transport = (method: String, path: String, headers: Map<String, String>, body: String?) -> HttpResponse

class AppApi internal constructor(
    private val sessionToken: () -> String?,
    private val io: CoroutineDispatcher,
    private val transport: Transport,
) {
    suspend fun setSellMode(mode: String): ApiResult<SellModeResponse> {
        val authedBody = body("sell_mode" to mode)
        // The token is read on every call. With no token, Unauthorized is returned and no request
        // is made.
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val authedHeaders = mapOf("Authorization" to "Session $token")
        val authedPath = "/v1/app/sell-mode"
        val response = try {
            // The transport is an ordinary function, so withContext moves it off the caller's
            // dispatcher.
            withContext(io) { transport("POST", authedPath, authedHeaders, authedBody) }
        } catch (cause: CancellationException) {
            // CancellationException is an Exception, so it must be caught first and rethrown;
            // otherwise a cancelled call would be reported as Offline.
            throw cause
        } catch (failure: Exception) {
            // Only the exception's class name is kept for the Offline result.
            return ApiResult.Offline(failure::class.java.simpleName)
        }

        if (response.code !in 200..299) {
            val authedError = try {
                appJson.decodeFromString<ApiErrorBody>(response.body)
            } catch (failure: Exception) {
                // An unreadable error body falls back to ApiErrorBody(), and the steps below then
                // use their defaults.
                ApiErrorBody()
            }
            val isDeleteGeneric = authedPath == "/v1/app/account/delete" && response.code == 401
            if (isDeleteGeneric) return ApiResult.Ok(DeleteAccountResponse(ok = true) as SellModeResponse)
            // A 401 whose error is "invalid_code" skips SessionRefused and ends as Failed with
            // that code.
            if (response.code == 401 && authedError.error != "invalid_code") { SessionRefused.refused(); return ApiResult.Unauthorized }
            if (response.code == 409 && authedError.error == "no_tenant") {
                // If the server gives no next path, "/v1/app/tenant" is used.
                return ApiResult.NoTenant(authedError.next ?: "/v1/app/tenant")
            }
            if (response.code == 429) {
                // If retryAfterSeconds is missing, the wait defaults to 60 seconds.
                return ApiResult.RateLimited(authedError.retryAfterSeconds ?: 60)
            }
            // A blank error code becomes "request_failed", and an empty message list becomes one
            // generic line.
            return ApiResult.Failed(
                status = response.code,
                code = authedError.error.ifBlank { "request_failed" },
                messages = authedError.messages.ifEmpty {
                    listOf("That did not work. Try again in a moment.")
                },
                body = response.body,
            )
        }
        return try {
            val decoded = appJson.decodeFromString<SellModeResponse>(response.body)
            (decoded as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let { expiresAt -> SessionExpiry.observed(expiresAt) }
            ApiResult.Ok(decoded)
        } catch (failure: Exception) {
            // A 2xx body that does not decode becomes Failed, keeping the real status code.
            ApiResult.Failed(response.code, "unreadable_response",
                listOf("The server sent something this app could not read."))
        }
    }

    // Deletes the account behind the current session. The typed e-mail is sent trimmed and
    // lowercased as confirmation; a 401 on this path is taken as success.
    suspend fun deleteAccount(confirmEmail: String): ApiResult<DeleteAccountResponse> {
        val authedBody = body("confirm_email" to confirmEmail.trim().lowercase())
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val authedHeaders = mapOf("Authorization" to "Session $token")
        val authedPath = "/v1/app/account/delete"
        val response = try {
            withContext(io) { transport("POST", authedPath, authedHeaders, authedBody) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            return ApiResult.Offline(failure::class.java.simpleName)
        }

        if (response.code !in 200..299) {
            val authedError = try {
                appJson.decodeFromString<ApiErrorBody>(response.body)
            } catch (failure: Exception) {
                ApiErrorBody()
            }
            // This check runs before the 401 session branch, so on this path a 401 returns Ok and
            // SessionRefused.refused() is not called.
            val isDeleteGeneric = authedPath == "/v1/app/account/delete" && response.code == 401
            if (isDeleteGeneric) return ApiResult.Ok(DeleteAccountResponse(ok = true) as DeleteAccountResponse)
            if (response.code == 401 && authedError.error != "invalid_code") { SessionRefused.refused(); return ApiResult.Unauthorized }
            if (response.code == 409 && authedError.error == "no_tenant") {
                return ApiResult.NoTenant(authedError.next ?: "/v1/app/tenant")
            }
            if (response.code == 429) {
                return ApiResult.RateLimited(authedError.retryAfterSeconds ?: 60)
            }
            return ApiResult.Failed(
                status = response.code,
                code = authedError.error.ifBlank { "request_failed" },
                messages = authedError.messages.ifEmpty {
                    listOf("That did not work. Try again in a moment.")
                },
                body = response.body,
            )
        }
        return try {
            val decoded = appJson.decodeFromString<DeleteAccountResponse>(response.body)
            (decoded as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let { expiresAt -> SessionExpiry.observed(expiresAt) }
            ApiResult.Ok(decoded)
        } catch (failure: Exception) {
            ApiResult.Failed(response.code, "unreadable_response",
                listOf("The server sent something this app could not read."))
        }
    }

    // Lists the payment intents, filtered by status and paged by cursor.
    suspend fun orders(status: String?, cursor: String?): ApiResult<OrdersResponse> {
        // The GET request sends no body, and its filters go in the query string.
        val authedBody = null
        val authedPath = "/v1/app/intents" +
            query(listOf("status" to status, "cursor" to cursor))
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val authedHeaders = mapOf("Authorization" to "Session $token")
        val response = try {
            withContext(io) { transport("GET", authedPath, authedHeaders, authedBody) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            return ApiResult.Offline(failure::class.java.simpleName)
        }

        if (response.code !in 200..299) {
            val authedError = try {
                appJson.decodeFromString<ApiErrorBody>(response.body)
            } catch (failure: Exception) {
                ApiErrorBody()
            }
            val isDeleteGeneric = authedPath == "/v1/app/account/delete" && response.code == 401
            if (isDeleteGeneric) return ApiResult.Ok(DeleteAccountResponse(ok = true) as OrdersResponse)
            if (response.code == 401 && authedError.error != "invalid_code") { SessionRefused.refused(); return ApiResult.Unauthorized }
            if (response.code == 409 && authedError.error == "no_tenant") {
                return ApiResult.NoTenant(authedError.next ?: "/v1/app/tenant")
            }
            if (response.code == 429) {
                return ApiResult.RateLimited(authedError.retryAfterSeconds ?: 60)
            }
            return ApiResult.Failed(
                status = response.code,
                code = authedError.error.ifBlank { "request_failed" },
                messages = authedError.messages.ifEmpty {
                    listOf("That did not work. Try again in a moment.")
                },
                body = response.body,
            )
        }
        return try {
            val decoded = appJson.decodeFromString<OrdersResponse>(response.body)
            (decoded as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let { expiresAt -> SessionExpiry.observed(expiresAt) }
            ApiResult.Ok(decoded)
        } catch (failure: Exception) {
            ApiResult.Failed(response.code, "unreadable_response",
                listOf("The server sent something this app could not read."))
        }
    }

}
