package com.torvavel.reporter.net

import com.torvavel.reporter.HttpResponse
import com.torvavel.reporter.SessionExpiry
import com.torvavel.reporter.SessionRefused
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

class AppApi(
    private val sessionToken: () -> String?,
    private val io: CoroutineDispatcher,
) {
    /** `PUT /v1/app/settings`. `notify_email` is only sent when it is switched on. */
    suspend fun saveSettings(patch: SettingsPatch): ApiResult<SettingsResponse> =
        call(
            method = "PUT",
            path = "/v1/app/settings",
            body = body(
                "payee_vpa" to patch.payeeVpa,
                "payee_name" to patch.payeeName,
                "discount_band_paise" to patch.discountBandPaise.toString(),
                "reserve_seconds" to patch.reserveSeconds.toString(),
                "hold_seconds" to patch.holdSeconds.toString(),
                "rest_seconds" to patch.restSeconds.toString(),
                "late_policy" to patch.latePolicy,
                "webhook_url" to patch.webhookUrl,
                "success_redirect_url" to patch.successRedirectUrl,
                "notify_email" to if (patch.notifyEmail == 1) "1" else null,
            ),
        )

    /** `POST /v1/app/keys/rotate`. */
    suspend fun rotateKey(): ApiResult<ApiKeyResponse> =
        call(method = "POST", path = "/v1/app/keys/rotate", body = "{}")

    /** `POST /v1/app/webhook-secret`. */
    suspend fun createWebhookSecret(): ApiResult<WebhookSecretResponse> =
        call(method = "POST", path = "/v1/app/webhook-secret", body = "{}")

    /**
     * One authenticated round trip and its status handling.
     *
     *  - no stored session token is `Unauthorized` without a request.
     *  - transport failures before any status arrives are `Offline`.
     *  - a `401` on account deletion means the account is already gone, so it counts as success.
     *  - any other `401` (except `invalid_code`) reports the session as refused.
     *  - `409 no_tenant` points at account setup.
     *  - `429` carries the server-advised wait, a minute when none is given.
     */
    private suspend inline fun <reified T> call(
        method: String,
        path: String,
        body: String,
    ): ApiResult<T> {
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")
        // CancellationException is rethrown so coroutine cancellation propagates instead of being
        // reported as Offline.
        val res: HttpResponse = try {
            withContext(io) { send(method, path, headers, body) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.Offline(e.javaClass.simpleName)
        }
        if (res.code in 200..299) {
            return try {
                val decoded = appJson.decodeFromString<T>(res.body)
                (decoded as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let { SessionExpiry.observed(it) }
                // Session expiry is recorded only after the body decodes, so a response that
                // cannot be read never updates it.
                ApiResult.Ok(decoded)
            } catch (e: Exception) {
                // A decode failure still carries the 2xx status, so callers cannot rely on the
                // code alone to tell success apart.
                ApiResult.Failed(
                    res.code,
                    "unreadable_response",
                    listOf("The server sent something this app could not read."),
                )
            }
        }
        // An unreadable error body decodes to ApiErrorBody defaults, so the checks below still run
        // on the status code.
        val error = try {
            appJson.decodeFromString<ApiErrorBody>(res.body)
        } catch (e: Exception) {
            ApiErrorBody()
        }
        // This check must stay ahead of the general 401 branch, or deleting an already-removed
        // account would report the session as refused instead of succeeding. The cast is unchecked
        // and only holds while this path returns DeleteAccountResponse.
        if (path == "/v1/app/account/delete" && res.code == 401) {
            return ApiResult.Ok(DeleteAccountResponse(true) as T)
        }
        // A 401 with invalid_code falls through to Failed, so the caller can show the error
        // message while the session stays in place.
        if (res.code == 401 && error.error != "invalid_code") {
            SessionRefused.refused()
            return ApiResult.Unauthorized
        }
        if (res.code == 409 && error.error == "no_tenant") {
            return ApiResult.NoTenant(error.next ?: "/v1/app/tenant")
        }
        if (res.code == 429) {
            return ApiResult.RateLimited(error.retryAfterSeconds ?: 60)
        }
        return ApiResult.Failed(
            res.code,
            error.error.ifBlank { "request_failed" },
            error.messages.ifEmpty { listOf("That did not work. Try again in a moment.") },
            res.body,
        )
    }
}
