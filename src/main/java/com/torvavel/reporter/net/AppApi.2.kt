package com.torvavel.reporter.net

import com.torvavel.reporter.HttpRequest
import com.torvavel.reporter.HttpResponse
import com.torvavel.reporter.HttpTransport
import com.torvavel.reporter.SessionExpiry
import com.torvavel.reporter.SessionRefused
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.URLEncoder
import java.util.concurrent.CancellationException

class AppApi(
    private val transport: HttpTransport,
    private val sessionToken: () -> String?,
    private val baseUrl: String = "https://app-backend.example",
    /**
     * Where the blocking transport call runs.
     */
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /** Encodes one URL value, with spaces as `%20` instead of `+`. */
    private fun seg(v: String): String =
        URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    /** Builds a query string from the pairs that have a value; empty when none do. */
    private fun query(pairs: List<Pair<String, String?>>): String {
        val present = pairs.filter { it.second != null }
        if (present.isEmpty()) return ""
        // Only values are encoded, keys go out as given. Example: [("q", "a b"), ("p", null)]
        // gives "?q=a%20b".
        return "?" + present.joinToString("&") { "${it.first}=${seg(it.second!!)}" }
    }

    /** Builds a JSON object body, skipping null values. */
    private fun body(vararg pairs: Pair<String, Any?>): String {
        val map = LinkedHashMap<String, JsonElement>()
        for ((key, value) in pairs) {
            when (value) {
                // A null value leaves the key out of the body entirely rather than sending JSON
                // null.
                null -> {}
                is String -> map[key] = JsonPrimitive(value)
                is Int -> map[key] = JsonPrimitive(value)
                is Long -> map[key] = JsonPrimitive(value)
                is Boolean -> map[key] = JsonPrimitive(value)
                else -> throw IllegalArgumentException("unsupported body value for $key")
            }
        }
        // LinkedHashMap keeps argument order, and a repeated key keeps its last value. Example:
        // body("a" to 1, "b" to null) gives {"a":1}.
        return JsonObject(map).toString()
    }

    /**
     * Send one request and turn the wire response into a typed [ApiResult]. A decoded body that
     * is a [CarriesSessionExpiry] passes its session expiry on to [SessionExpiry].
     */
    private suspend inline fun <reified T> call(
        method: String,
        path: String,
        body: String,
        authenticated: Boolean = true,
    ): ApiResult<T> {
        // Unauthenticated calls send no Authorization header.
        val headers = if (!authenticated) emptyMap()
        else {
            // With no session token, no request is sent and SessionRefused is not signalled.
            val token = sessionToken() ?: return ApiResult.Unauthorized
            mapOf("Authorization" to "Session $token")
        }
        val response: HttpResponse = try {
            withContext(io) {
                transport.execute(
                    HttpRequest(
                        method = method,
                        url = "$baseUrl$path",
                        headers = headers,
                        body = body,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown first so coroutine cancellation propagates instead of being caught below
            // and reported as Offline.
            throw e
        } catch (e: Exception) {
            // Only the exception's simple class name is kept; its message is dropped.
            return ApiResult.Offline(detail = e.javaClass.simpleName)
        }

        return if (response.code in 200..299) {
            try {
                // A 2xx body that fails to decode becomes Failed with the real status code, not
                // Offline, and no expiry is passed on.
                val parsed = appJson.decodeFromString<T>(response.body)
                // A null expiry means unknown and changes nothing.
                (parsed as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let(SessionExpiry::observed)
                ApiResult.Ok(parsed)
            } catch (e: Exception) {
                ApiResult.Failed(
                    response.code,
                    "unreadable_response",
                    listOf("The server sent something this app could not read."),
                )
            }
        } else {
            // An unreadable error body falls back to an empty ApiErrorBody, so every branch below
            // gets its default.
            val parsed = try {
                appJson.decodeFromString<ApiErrorBody>(response.body)
            } catch (e: Exception) {
                ApiErrorBody()
            }
            when {
                // A 401 from account deletion means the account is gone: report it as deleted
                // rather than as a refused session.
                path == "/v1/app/account/delete" && response.code == 401 ->
                    ApiResult.Ok(DeleteAccountResponse(deleted = true) as T)

                // A 401 carrying "invalid_code" skips this branch and ends as Failed, so the
                // session is not marked refused.
                response.code == 401 && parsed.error != "invalid_code" -> {
                    SessionRefused.refused()
                    ApiResult.Unauthorized
                }
                // Without a server-given next path, NoTenant points at "/v1/app/tenant".
                response.code == 409 && parsed.error == "no_tenant" ->
                    ApiResult.NoTenant(parsed.next ?: "/v1/app/tenant")
                // A 429 without a retry hint waits 60 seconds.
                response.code == 429 ->
                    ApiResult.RateLimited(parsed.retryAfterSeconds ?: 60)
                else -> {
                    // Never let the error code be blank.
                    val code = parsed.error?.takeUnless { it.isBlank() } ?: "request_failed"
                    val msgs = parsed.messages
                        .ifEmpty { listOf("That did not work. Try again in a moment.") }
                    // The raw body travels with the failure alongside the normalised code and
                    // messages.
                    ApiResult.Failed(response.code, code, msgs, response.body)
                }
            }
        }
    }

    /**
     * The GET counterpart of [call] — same session gating and status mapping, always
     * authenticated and without a request body.
     */
    private suspend inline fun <reified T> get(path: String): ApiResult<T> {
        // Unlike call, there is no way to skip the session token here.
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")
        val response: HttpResponse = try {
            withContext(io) {
                transport.execute(
                    HttpRequest(method = "GET", url = "$baseUrl$path", headers = headers, body = null),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.Offline(detail = e.javaClass.simpleName)
        }

        return if (response.code in 200..299) {
            try {
                val parsed = appJson.decodeFromString<T>(response.body)
                // Same expiry hand-off as [call]; null = unknown, no change.
                (parsed as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let(SessionExpiry::observed)
                ApiResult.Ok(parsed)
            } catch (e: Exception) {
                ApiResult.Failed(
                    response.code,
                    "unreadable_response",
                    listOf("The server sent something this app could not read."),
                )
            }
        } else {
            val parsed = try {
                appJson.decodeFromString<ApiErrorBody>(response.body)
            } catch (e: Exception) {
                ApiErrorBody()
            }
            when {
                path == "/v1/app/account/delete" && response.code == 401 ->
                    ApiResult.Ok(DeleteAccountResponse(deleted = true) as T)

                response.code == 401 && parsed.error != "invalid_code" -> {
                    SessionRefused.refused()
                    ApiResult.Unauthorized
                }
                response.code == 409 && parsed.error == "no_tenant" ->
                    ApiResult.NoTenant(parsed.next ?: "/v1/app/tenant")
                response.code == 429 ->
                    ApiResult.RateLimited(parsed.retryAfterSeconds ?: 60)
                else -> {
                    val code = parsed.error?.takeUnless { it.isBlank() } ?: "request_failed"
                    val msgs = parsed.messages.ifEmpty { listOf("That did not work. Try again in a moment.") }
                    ApiResult.Failed(response.code, code, msgs, response.body)
                }
            }
        }
    }

}
