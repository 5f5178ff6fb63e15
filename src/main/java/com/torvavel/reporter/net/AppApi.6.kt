package com.torvavel.reporter.net

import com.torvavel.reporter.SessionExpiry
import com.torvavel.reporter.SessionRefused
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * Client for the `/v1/app/` endpoints. [sessionToken] is read again for every
 * request; when it returns null the request is not sent and the result is
 * [ApiResult.Unauthorized]. Requests run on [io].
 */
class AppApi(
    private val sessionToken: () -> String?,
    private val io: CoroutineDispatcher,
) {
    suspend fun activity(limit: Int): ApiResult<ActivityResponse> {
        val path = "/v1/app/activity" + query(listOf("limit" to limit.toString()))
        // The token is read fresh on every call. If there is none, no request is sent.
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")
        val response = try {
            withContext(io) { call("GET", path, headers, null) }
        } catch (t: CancellationException) {
            // Rethrown ahead of the generic catch so that cancelling the calling coroutine
            // propagates instead of being reported as Offline.
            throw t
        } catch (e: Exception) {
            // Any other failure to get a response becomes Offline, carrying only the exception's
            // simple class name, not its message.
            return ApiResult.Offline(e.javaClass.simpleName)
        }
        if (response.code in 200..299) {
            return try {
                // Session expiry is reported only when the body decodes and the type implements
                // CarriesSessionExpiry. A decode failure gives Failed without the raw body.
                val decoded = appJson.decodeFromString<ActivityResponse>(response.body)
                (decoded as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let { SessionExpiry.observed(it) }
                ApiResult.Ok(decoded)
            } catch (e: Exception) {
                ApiResult.Failed(
                    response.code,
                    "unreadable_response",
                    listOf("The server sent something this app could not read."),
                )
            }
        }
        // A missing or non-JSON error body falls back to ApiErrorBody defaults so the status
        // checks below still run.
        val errorBody = try {
            appJson.decodeFromString<ApiErrorBody>(response.body)
        } catch (e: Exception) {
            ApiErrorBody()
        }
        if (path == "/v1/app/account/delete" && response.code == 401) {
            return ApiResult.Ok(DeleteAccountResponse(true) as ActivityResponse)
        }
        // A 401 tagged "invalid_code" is a rejected input, not a lost session. It skips
        // SessionRefused and ends as Failed.
        if (response.code == 401 && errorBody.error != "invalid_code") {
            SessionRefused.refused()
            return ApiResult.Unauthorized
        }
        if (response.code == 409 && errorBody.error == "no_tenant") {
            // Falls back to "/v1/app/tenant" when the server gives no next step.
            return ApiResult.NoTenant(errorBody.next ?: "/v1/app/tenant")
        }
        if (response.code == 429) {
            // Defaults to 60 seconds when the server sends no retry delay.
            return ApiResult.RateLimited(errorBody.retryAfterSeconds ?: 60)
        }
        // A blank error code and empty messages get generic defaults. The raw body is kept for
        // callers.
        return ApiResult.Failed(
            response.code,
            errorBody.error.ifBlank { "request_failed" },
            errorBody.messages.ifEmpty { listOf("That did not work. Try again in a moment.") },
            response.body,
        )
    }

    suspend fun createOneOff(
        amount: String,
        description: String,
        orderId: String,
        ttlHours: String,
    ): ApiResult<OneOffResponse> {
        val path = "/v1/app/links/one-off"
        val payload = body(
            "amount" to amount,
            "description" to description,
            "order_id" to orderId,
            "ttl_hours" to ttlHours,
        )
        // The payload is built first, but with no token it is never sent.
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")
        val response = try {
            withContext(io) { call("POST", path, headers, payload) }
        } catch (t: CancellationException) {
            // As in activity, cancellation must escape before the generic catch turns it into
            // Offline.
            throw t
        } catch (e: Exception) {
            return ApiResult.Offline(e.javaClass.simpleName)
        }
        if (response.code in 200..299) {
            return try {
                val decoded = appJson.decodeFromString<OneOffResponse>(response.body)
                (decoded as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let { SessionExpiry.observed(it) }
                ApiResult.Ok(decoded)
            } catch (e: Exception) {
                ApiResult.Failed(
                    response.code,
                    "unreadable_response",
                    listOf("The server sent something this app could not read."),
                )
            }
        }
        val errorBody = try {
            appJson.decodeFromString<ApiErrorBody>(response.body)
        } catch (e: Exception) {
            ApiErrorBody()
        }
        if (path == "/v1/app/account/delete" && response.code == 401) {
            return ApiResult.Ok(DeleteAccountResponse(true) as OneOffResponse)
        }
        // Same 401 rule as activity: "invalid_code" stays a Failed result and keeps the session.
        if (response.code == 401 && errorBody.error != "invalid_code") {
            SessionRefused.refused()
            return ApiResult.Unauthorized
        }
        if (response.code == 409 && errorBody.error == "no_tenant") {
            return ApiResult.NoTenant(errorBody.next ?: "/v1/app/tenant")
        }
        if (response.code == 429) {
            return ApiResult.RateLimited(errorBody.retryAfterSeconds ?: 60)
        }
        return ApiResult.Failed(
            response.code,
            errorBody.error.ifBlank { "request_failed" },
            errorBody.messages.ifEmpty { listOf("That did not work. Try again in a moment.") },
            response.body,
        )
    }

    suspend fun createProduct(
        name: String,
        amount: String,
        description: String,
        ttlHours: String,
    ): ApiResult<ProductResponse> {
        val path = "/v1/app/links/products"
        val payload = body(
            "name" to name,
            "amount" to amount,
            "description" to description,
            "ttl_hours" to ttlHours,
        )
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")
        val response = try {
            withContext(io) { call("POST", path, headers, payload) }
        } catch (t: CancellationException) {
            // As in activity, cancellation must escape before the generic catch turns it into
            // Offline.
            throw t
        } catch (e: Exception) {
            return ApiResult.Offline(e.javaClass.simpleName)
        }
        if (response.code in 200..299) {
            return try {
                val decoded = appJson.decodeFromString<ProductResponse>(response.body)
                (decoded as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let { SessionExpiry.observed(it) }
                ApiResult.Ok(decoded)
            } catch (e: Exception) {
                ApiResult.Failed(
                    response.code,
                    "unreadable_response",
                    listOf("The server sent something this app could not read."),
                )
            }
        }
        val errorBody = try {
            appJson.decodeFromString<ApiErrorBody>(response.body)
        } catch (e: Exception) {
            ApiErrorBody()
        }
        if (path == "/v1/app/account/delete" && response.code == 401) {
            return ApiResult.Ok(DeleteAccountResponse(true) as ProductResponse)
        }
        // Same 401 rule as activity: "invalid_code" does not end the session.
        if (response.code == 401 && errorBody.error != "invalid_code") {
            SessionRefused.refused()
            return ApiResult.Unauthorized
        }
        if (response.code == 409 && errorBody.error == "no_tenant") {
            return ApiResult.NoTenant(errorBody.next ?: "/v1/app/tenant")
        }
        if (response.code == 429) {
            return ApiResult.RateLimited(errorBody.retryAfterSeconds ?: 60)
        }
        return ApiResult.Failed(
            response.code,
            errorBody.error.ifBlank { "request_failed" },
            errorBody.messages.ifEmpty { listOf("That did not work. Try again in a moment.") },
            response.body,
        )
    }

}
