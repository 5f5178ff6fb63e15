/*
 * Wraps an HttpTransport in suspend calls to the app's `/v1/app/` endpoints and returns each reply
 * as an ApiResult value. Most calls first read the session token and return Unauthorized without
 * sending anything when it is null. The blocking transport call then runs on a coroutine
 * dispatcher, and a shared status mapping turns the reply into Ok, Unauthorized, NoTenant,
 * RateLimited or Failed; in the paths that catch exceptions, anything but cancellation becomes
 * Offline. A 2xx body that is a CarriesSessionExpiry passes its expiry to SessionExpiry, and a
 * refused 401 is reported through SessionRefused. The same mapping exists as the helpers call,
 * get, post, put and request, and is also written out inside several public methods. Two
 * extensions at the end turn a result into its value or into user-facing text.
 */
package com.torvavel.reporter.net

import com.torvavel.reporter.HttpRequest
import com.torvavel.reporter.HttpResponse
import com.torvavel.reporter.HttpTransport
import com.torvavel.reporter.SessionExpiry
import com.torvavel.reporter.SessionRefused
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

/**
 * The error code that separates a wrong sign-in code from a refused session. Every status mapping
 * below lets a 401 carrying this code fall through to an ordinary Failed with code "invalid_code",
 * without calling SessionRefused.
 */
const val ERROR_INVALID_CODE = "invalid_code"

/**
 * A function type with the same shape as one transport round trip: method, path, headers and an
 * optional body go in, and an HttpResponse comes out.
 */
internal typealias Transport = (method: String, path: String, headers: Map<String, String>, body: String?) -> HttpResponse

/**
 * Typed client for the app's API.
 *
 * Client for the `/v1/app/` endpoints. [sessionToken] is read again for every
 * request; when it returns null the request is not sent and the result is
 * [ApiResult.Unauthorized]. Requests run on [io].
 *
 * Each call returns an ApiResult instead of throwing; only coroutine cancellation escapes.
 * Calls the server and turns its reply into an ApiResult.
 */
class AppApi(
    val transport: HttpTransport,
    private val sessionToken: () -> String?,
    val baseUrl: String = "https://app-backend.example",
    /**
     * Where the blocking transport call runs.
     */
    private val io: CoroutineDispatcher = Dispatchers.IO,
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
        // Starts with only the API version pair. The lines below add the other headers one by one,
        // so a bodyless, keyless call with no stored token carries just this one header.
        val h = mutableMapOf(
            API_VERSION_HEADER to API_VERSION,
        )
        // The flag comes from the keyed call as body != null, so a bodyless GET through that path
        // is sent without a Content-Type.
        if (jsonBody) h["Content-Type"] = "application/json"
        // Both tests must pass. A NoKey policy drops even a supplied key, and a null or empty key
        // is never sent under any policy; for example, any policy other than NoKey with callerKey
        // "" still sends no Idempotency-Key.
        if (keyPolicy != IdempotencyKeyPolicy.NoKey && !callerKey.isNullOrEmpty()) {
            // Reached only with a non-null, non-empty key, which is why the String? parameter can
            // be stored as a String here.
            h[IDEMPOTENCY_KEY_HEADER] = callerKey
        }
        // The session token rides the Authorization header when signed in.
        sessionToken()?.let { h["Authorization"] = "Session $it" }
        // A missing token does not stop the request on this path; the Authorization header is
        // simply left out, and the server's status then decides the result through decodeResponse.
        return h
    }

    /** Sends one request off the main thread and decodes the response. */
    private suspend inline fun <reified T> call(
        method: String,
        path: String,
        keyPolicy: IdempotencyKeyPolicy,
        body: String? = null,
        callerKey: String? = null,
    ): ApiResult<T> {
        // Headers are rebuilt on every call, so the current session token is used and
        // Content-Type is sent only when there is a body.
        val headers = headers(keyPolicy, jsonBody = body != null, callerKey = callerKey)
        // The full URL is baseUrl and path joined by plain concatenation, so path has to begin
        // with its own slash; for example, "/v1/app/me" is appended directly after the base URL.
        val res = withContext(Dispatchers.IO) {
            transport.send(method, baseUrl + path, headers, body)
        }
        // Status handling goes to decodeResponse, which has no account-delete case. On this path a
        // 401 therefore becomes Unauthorized, or Failed when the body says invalid_code.
        return decodeResponse(res)
    }

    /** Encodes one URL value, with spaces as `%20` instead of `+`. */
    private fun seg(v: String): String =
        URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    /** Builds a query string from the pairs that have a value; empty when none do. */
    private fun query(pairs: List<Pair<String, String?>>): String {
        // A pair whose value is null is dropped together with its key. An empty string value is
        // kept and produces "key=".
        val present = pairs.filter { it.second != null }
        // When nothing is left, no "?" is written, so callers can append the result to a path
        // without checking first; query(listOf("cursor" to null)) gives "".
        if (present.isEmpty()) return ""
        // Only values are encoded; keys go in as written. The !! cannot fail because present holds
        // only non-null values. For example, status "paid" and cursor "a b" give
        // "?status=paid&cursor=a%20b".
        return "?" + present.joinToString("&") { "${it.first}=${seg(it.second!!)}" }
    }

    /** Builds a JSON object body, skipping null values. */
    private fun body(vararg pairs: Pair<String, Any?>): String {
        // LinkedHashMap keeps the argument order, so the JSON lists keys as the caller wrote them.
        // A repeated key keeps its first position but takes the later value.
        val map = LinkedHashMap<String, JsonElement>()
        for ((key, value) in pairs) {
            // Only String, Int, Long and Boolean are accepted. Any other value, such as a Double
            // or a nested map, throws IllegalArgumentException while the body is built, before any
            // request is sent.
            when (value) {
                // A null value leaves the key out entirely instead of writing JSON null, so absent
                // optional fields such as description do not appear in the body.
                null -> {}
                is String -> map[key] = JsonPrimitive(value)
                is Int -> map[key] = JsonPrimitive(value)
                is Long -> map[key] = JsonPrimitive(value)
                is Boolean -> map[key] = JsonPrimitive(value)
                else -> throw IllegalArgumentException("unsupported body value for $key")
            }
        }
        // With no pairs, or only null ones, the result is "{}".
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
        // An unauthenticated call sends an empty header map, with no Authorization and no
        // Content-Type, and never reads the session token.
        val headers = if (!authenticated) emptyMap()
        else {
            // When an authenticated call finds no stored token, it returns Unauthorized without
            // touching the network; SessionRefused is not notified in this case.
            val token = sessionToken() ?: return ApiResult.Unauthorized
            mapOf("Authorization" to "Session $token")
        }
        // Any transport exception becomes Offline carrying only the exception's simple class name,
        // for example "SocketTimeoutException", and never its message.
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
            // Cancellation has to be caught before the general Exception clause and rethrown.
            // Otherwise a cancelled coroutine would be reported as Offline and keep running as if
            // nothing happened.
            throw e
        } catch (e: Exception) {
            return ApiResult.Offline(cause = e.javaClass.simpleName)
        }

        // Only 2xx codes count as success. 1xx and 3xx codes fall into the error branch along with
        // 4xx and 5xx.
        return if (response.code in 200..299) {
            try {
                // AppJson ignores unknown fields, so extra server fields do not break decoding. A
                // body that still fails to decode, an empty one included, becomes Failed with the
                // 2xx status and the code unreadable_response.
                val parsed = appJson.decodeFromString<T>(response.body)
                // A null expiry means unknown and changes nothing.
                (parsed as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let(SessionExpiry::observed)
                // The expiry is handed off before the Ok is returned, so SessionExpiry sees the
                // new expiry even if the caller ignores the result.
                ApiResult.Ok(parsed)
            } catch (e: Exception) {
                // raw keeps its default here, so a success body that could not be decoded does not
                // reach the caller.
                ApiResult.Failed(
                    response.code,
                    "unreadable_response",
                    listOf("The server sent something this app could not read."),
                )
            }
        } else {
            // An error body that is missing or not JSON becomes a default ApiErrorBody, and then
            // the status code alone drives the mapping below.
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

                // The order of these cases matters: this one comes after the delete case. A 401
                // carrying invalid_code matches none of the cases and ends up in the final Failed
                // branch with that code.
                response.code == 401 && parsed.error != ERROR_INVALID_CODE -> {
                    // SessionRefused is notified only in this branch, once for each refused
                    // response.
                    SessionRefused.refused()
                    ApiResult.Unauthorized
                }
                // A 409 with any other error code becomes a plain Failed. When the server gives no
                // next step, it defaults to "/v1/app/tenant".
                response.code == 409 && parsed.error == "no_tenant" ->
                    ApiResult.NoTenant(parsed.next ?: "/v1/app/tenant")
                // Every 429 becomes RateLimited, whatever its error code, with a 60-second wait
                // when the body gives no retryAfterSeconds.
                response.code == 429 ->
                    ApiResult.RateLimited(parsed.retryAfterSeconds ?: 60)
                else -> {
                    // Never let the error code be blank.
                    val code = parsed.error?.takeUnless { it.isBlank() } ?: "request_failed"
                    // When the server sends no messages, one generic sentence is used instead, so
                    // Failed.messages is never empty on this path.
                    val msgs = parsed.messages
                        .ifEmpty { listOf("That did not work. Try again in a moment.") }
                    // Only this catch-all Failed keeps the raw error body, so callers can look at
                    // server details that the typed fields do not model.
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
        // Sends only the Authorization header. With no body, there is also no Content-Type.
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
            return ApiResult.Offline(cause = e.javaClass.simpleName)
        }

        // The success and error mapping from here on repeats call's, case for case, so a change to
        // one should be made in the other as well.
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

                response.code == 401 && parsed.error != ERROR_INVALID_CODE -> {
                    SessionRefused.refused()
                    ApiResult.Unauthorized
                }
                response.code == 409 && parsed.error == "no_tenant" ->
                    ApiResult.NoTenant(parsed.next ?: "/v1/app/tenant")
                response.code == 429 ->
                    ApiResult.RateLimited(parsed.retryAfterSeconds ?: 60)
                else -> {
                    // takeUnless handles both a null error and a blank one; an error of "" or "  "
                    // becomes "request_failed".
                    val code = parsed.error?.takeUnless { it.isBlank() } ?: "request_failed"
                    val msgs = parsed.messages.ifEmpty { listOf("That did not work. Try again in a moment.") }
                    ApiResult.Failed(response.code, code, msgs, response.body)
                }
            }
        }
    }

    /**
     * Sends an authenticated POST and maps the response: the transport call, the error
     * mapping (`Offline` / `Failed` / `NoTenant` / `RateLimited` / `Unauthorized` and the
     * `invalid_code` carve-out), and the decoding of the text body.
     */
    private suspend inline fun <reified T> post(
        path: String,
        body: String = "{}",
    ): ApiResult<T> {
        // Reads the token on every call, so a token stored or cleared between calls takes effect
        // on the next one.
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")

        val response = try {
            // The inner call has a Map argument, so it resolves to the private HttpResponse
            // overload. That overload blocks, so it is wrapped in withContext(io).
            withContext(io) { call("POST", path, headers, body) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.Offline(e.javaClass.simpleName)
        }

        return when {
            response.code in 200..299 -> try {
                // Looks up the serializer for the reified T from the module, the same lookup the
                // reified decodeFromString performs.
                val decoded = appJson.decodeFromString(appJson.serializersModule.serializer<T>(), response.body)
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
                // A parse failure falls back to an empty error body, so a 5xx page in plain text
                // still gets a mapped result.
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
                        ApiResult.Ok(DeleteAccountResponse(true) as T)
                    // `invalid_code` is a bad code, not a refused session.
                    response.code == HttpURLConnection.HTTP_UNAUTHORIZED &&
                        err.error != ERROR_INVALID_CODE -> {
                        // A definitive refusal: report it here, once, for every caller.
                        SessionRefused.refused()
                        ApiResult.Unauthorized
                    }
                    // Reached only for statuses other than 401. The `next` value, when present, is
                    // passed on unchanged as the step to continue with.
                    response.code == 409 && err.error == "no_tenant" ->
                        ApiResult.NoTenant(next = err.next ?: "/v1/app/tenant")
                    response.code == 429 ->
                        ApiResult.RateLimited(err.retryAfterSeconds ?: 60)
                    else -> ApiResult.Failed(
                        status = response.code,
                        code = err.error.ifBlank { "request_failed" },
                        messages = err.messages.ifEmpty {
                            // The same fallback sentence appears in every mapping in this class,
                            // so changing the wording means changing every copy.
                            listOf("That did not work. Try again in a moment.")
                        },
                        raw = response.body,
                    )
                }
            }
        }
    }

    /**
     * Sends an authenticated PUT. It runs the same auth and error mapping as [post].
     */
    private suspend inline fun <reified T> put(path: String, body: String): ApiResult<T> {
        // Same gating as post: no stored token means Unauthorized, with nothing sent.
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")

        val response = try {
            // Sends "PUT" with the caller's body and only the Authorization header.
            withContext(io) { call("PUT", path, headers, body) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.Offline(e.javaClass.simpleName)
        }

        return when {
            response.code in 200..299 -> try {
                // Decoding, the expiry hand-off and the unreadable_response fallback below follow
                // post exactly.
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
                // An unreadable error body falls back to defaults, exactly as in post.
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
                    // A 401 without invalid_code is a refused session, and it is reported to
                    // SessionRefused before returning.
                    response.code == HttpURLConnection.HTTP_UNAUTHORIZED &&
                        err.error != ERROR_INVALID_CODE -> {
                        SessionRefused.refused()
                        ApiResult.Unauthorized
                    }
                    response.code == 409 && err.error == "no_tenant" ->
                        ApiResult.NoTenant(next = err.next ?: "/v1/app/tenant")
                    response.code == 429 ->
                        ApiResult.RateLimited(err.retryAfterSeconds ?: 60)
                    else -> ApiResult.Failed(
                        status = response.code,
                        code = err.error.ifBlank { "request_failed" },
                        messages = err.messages.ifEmpty {
                            listOf("That did not work. Try again in a moment.")
                        },
                        raw = response.body,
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
        // The sign-in request goes to a fixed path with no session involved.
        val path = "/v1/app/sessions/request"
        // The body is {"email": …} with the address sent exactly as typed, with no trimming or
        // case change.
        val body = body("email" to email)

        val response = try {
            // The empty header map means no token is read or needed, so a signed-out user can call
            // this. Unauthorized can then come only from the server's 401, not from a missing
            // token.
            withContext(io) { call("POST", path, emptyMap(), body) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.Offline(e.javaClass.simpleName)
        }

        return when {
            response.code in 200..299 -> try {
                // SentResponse is decoded with the same AppJson rules as every other reply.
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
                // Error decoding and the status mapping below follow post's order.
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
                        err.error != ERROR_INVALID_CODE -> {
                        // A definitive refusal: report it here, once, for every caller.
                        SessionRefused.refused()
                        // A refused 401 here also calls SessionRefused.refused(), even though no
                        // session was sent.
                        ApiResult.Unauthorized
                    }
                    response.code == 409 && err.error == "no_tenant" ->
                        ApiResult.NoTenant(next = err.next ?: "/v1/app/tenant")
                    // A 429 is the expected reply to repeated sign-in requests; retryAfterSeconds
                    // falls back to 60.
                    response.code == 429 ->
                        ApiResult.RateLimited(err.retryAfterSeconds ?: 60)
                    else -> ApiResult.Failed(
                        status = response.code,
                        code = err.error.ifBlank { "request_failed" },
                        messages = err.messages.ifEmpty {
                            listOf("That did not work. Try again in a moment.")
                        },
                        raw = response.body,
                    )
                }
            }
        }
    }

    /**
     * Switches the selling mode by posting {"sell_mode": mode} with the caller's text unchanged.
     */
    suspend fun setSellMode(mode: String): ApiResult<SellModeResponse> {
        // The body is built before the token check, but nothing is sent unless a token is present.
        val authedBody = body("sell_mode" to mode)
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val authedHeaders = mapOf("Authorization" to "Session $token")
        val authedPath = "/v1/app/sell-mode"
        // Transport exceptions become Offline carrying the exception's class name; cancellation is
        // rethrown.
        val response = try {
            withContext(io) { call("POST", authedPath, authedHeaders, authedBody) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            return ApiResult.Offline(failure::class.java.simpleName)
        }

        // Error statuses are handled first with early returns, so the decode at the end runs only
        // for 2xx.
        if (response.code !in 200..299) {
            val authedError = try {
                appJson.decodeFromString<ApiErrorBody>(response.body)
            } catch (failure: Exception) {
                ApiErrorBody()
            }
            val isDeleteGeneric = authedPath == "/v1/app/account/delete" && response.code == 401
            if (isDeleteGeneric) return ApiResult.Ok(DeleteAccountResponse(deleted = true) as SellModeResponse)
            // Each if returns, so the checks run in the same order as the when-based mappings: the
            // delete case, the refused 401, the no_tenant 409, 429, and then Failed.
            if (response.code == 401 && authedError.error != ERROR_INVALID_CODE) { SessionRefused.refused(); return ApiResult.Unauthorized }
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
                raw = response.body,
            )
        }
        // Reached only for 2xx. A body that cannot be read becomes unreadable_response, just as in
        // the helpers.
        return try {
            val decoded = appJson.decodeFromString<SellModeResponse>(response.body)
            (decoded as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let { expiresAt -> SessionExpiry.observed(expiresAt) }
            ApiResult.Ok(decoded)
        } catch (failure: Exception) {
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
            // Posts to the delete path with the session token, so the server can match the
            // confirmation against the signed-in account.
            withContext(io) { call("POST", authedPath, authedHeaders, authedBody) }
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
            // The path is always the delete path here, so every 401 takes this case.
            val isDeleteGeneric = authedPath == "/v1/app/account/delete" && response.code == 401
            // Any 401 from deletion, even one carrying invalid_code, returns Ok(deleted = true),
            // so the refused-session branch below never runs for this method and SessionRefused is
            // not called.
            if (isDeleteGeneric) return ApiResult.Ok(DeleteAccountResponse(deleted = true))
            if (response.code == 401 && authedError.error != ERROR_INVALID_CODE) { SessionRefused.refused(); return ApiResult.Unauthorized }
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
                raw = response.body,
            )
        }
        return try {
            // A 2xx reply is decoded as the server's own DeleteAccountResponse, and any session
            // expiry it carries is passed on like any other.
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
        // Null filters are left out. orders("paid", null) requests "/v1/app/intents?status=paid",
        // and orders(null, null) requests just "/v1/app/intents".
        val authedPath = "/v1/app/intents" +
            query(listOf("status" to status, "cursor" to cursor))
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val authedHeaders = mapOf("Authorization" to "Session $token")
        val response = try {
            // A GET with a null body, so the request has no payload and no Content-Type.
            withContext(io) { call("GET", authedPath, authedHeaders, null) }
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
            if (isDeleteGeneric) return ApiResult.Ok(DeleteAccountResponse(deleted = true) as OrdersResponse)
            // A refused session on the order list behaves like any other call: SessionRefused is
            // notified and Unauthorized is returned.
            if (response.code == 401 && authedError.error != ERROR_INVALID_CODE) { SessionRefused.refused(); return ApiResult.Unauthorized }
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
                raw = response.body,
            )
        }
        // Reached only for 2xx. OrdersResponse is decoded with the shared AppJson rules.
        return try {
            val decoded = appJson.decodeFromString<OrdersResponse>(response.body)
            (decoded as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let { expiresAt -> SessionExpiry.observed(expiresAt) }
            ApiResult.Ok(decoded)
        } catch (failure: Exception) {
            ApiResult.Failed(response.code, "unreadable_response",
                listOf("The server sent something this app could not read."))
        }
    }

    /**
     * A non-inline form of the mapping. It takes the serializer explicitly instead of a reified
     * type, so callers pass, for example, CreditsResponse.serializer().
     */
    private suspend fun <T> request(
        path: String,
        method: String,
        serializer: KSerializer<T>,
        bodyText: String?,
    ): ApiResult<T> {
        // Like the other helpers, it returns Unauthorized before sending when no token is stored.
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")
        val http: HttpResponse = try {
            // The body can be null here; payments and credits pass null for their GETs.
            withContext(io) { call(method, path, headers, bodyText) }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            return ApiResult.Offline(e::class.java.simpleName)
        }
        if (http.code in 200..299) {
            return try {
                // The decode uses the serializer passed in by the caller, so the Ok value's type
                // follows from that argument.
                val parsed = appJson.decodeFromString(serializer, http.body)
                // Replies that carry a session expiry pass it on to SessionExpiry.
                val carried = parsed as? CarriesSessionExpiry
                carried?.currentSessionExpiresAt?.let { SessionExpiry.observed(it) }
                ApiResult.Ok(parsed)
            } catch (e: Exception) {
                ApiResult.Failed(
                    http.code,
                    "unreadable_response",
                    listOf("The server sent something this app could not read."),
                )
            }
        }
        val body = try {
            // Uses ApiErrorBody.serializer() directly, matching the serializer-taking style of
            // this method.
            appJson.decodeFromString(ApiErrorBody.serializer(), http.body)
        } catch (e: Exception) {
            ApiErrorBody()
        }
        // A 401 on account deletion counts as a completed deletion.
        if (path == "/v1/app/account/delete" && http.code == 401) {
            // The cast is unchecked because T is erased here; the annotation silences the compiler
            // warning for it.
            @Suppress("UNCHECKED_CAST")
            return ApiResult.Ok(DeleteAccountResponse(true) as T)
        }
        // Reached only when the delete case above did not return.
        if (http.code == 401 && body.error != ERROR_INVALID_CODE) {
            SessionRefused.refused()
            return ApiResult.Unauthorized
        }
        if (http.code == 409 && body.error == "no_tenant") {
            return ApiResult.NoTenant(body.next ?: "/v1/app/tenant")
        }
        if (http.code == 429) {
            return ApiResult.RateLimited(body.retryAfterSeconds ?: 60)
        }
        // takeIf handles both null and blank error codes: "" becomes "request_failed".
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

    /**
     * The rrn is percent-encoded into its own path segment. URLEncoder also encodes "/", so an rrn
     * of "a/b" becomes "a%2Fb" and cannot add segments.
     */
    suspend fun dismissCredit(rrn: String): ApiResult<DismissResponse> =
        request("/v1/app/credits/${seg(rrn)}/dismiss", "POST", DismissResponse.serializer(), "{}")

    /**
     * Fetches the activity list with a limit chosen by the caller.
     */
    suspend fun activity(limit: Int): ApiResult<ActivityResponse> {
        // The limit is always sent, because its string is never null. limit = 20 gives
        // "/v1/app/activity?limit=20", and there is no range check here.
        val path = "/v1/app/activity" + query(listOf("limit" to limit.toString()))
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")
        val response = try {
            // A GET with no body, run on io like the other gated calls.
            withContext(io) { call("GET", path, headers, null) }
        } catch (t: CancellationException) {
            throw t
        } catch (e: Exception) {
            return ApiResult.Offline(e.javaClass.simpleName)
        }
        // Success decoding returns early, so everything after the if handles only error statuses.
        if (response.code in 200..299) {
            return try {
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
        // An unreadable error body gives default fields, and the status code then chooses the
        // branch.
        val errorBody = try {
            appJson.decodeFromString<ApiErrorBody>(response.body)
        } catch (e: Exception) {
            ApiErrorBody()
        }
        if (path == "/v1/app/account/delete" && response.code == 401) {
            return ApiResult.Ok(DeleteAccountResponse(true) as ActivityResponse)
        }
        // A refused 401 is reported before returning, exactly as in the helpers.
        if (response.code == 401 && errorBody.error != ERROR_INVALID_CODE) {
            SessionRefused.refused()
            return ApiResult.Unauthorized
        }
        if (response.code == 409 && errorBody.error == "no_tenant") {
            return ApiResult.NoTenant(errorBody.next ?: "/v1/app/tenant")
        }
        if (response.code == 429) {
            return ApiResult.RateLimited(errorBody.retryAfterSeconds ?: 60)
        }
        // The catch-all Failed keeps the raw body and falls back to default code and text.
        return ApiResult.Failed(
            response.code,
            errorBody.error.ifBlank { "request_failed" },
            errorBody.messages.ifEmpty { listOf("That did not work. Try again in a moment.") },
            response.body,
        )
    }

    /**
     * Creates a one-off payment link from form values that are passed as strings.
     */
    suspend fun createOneOff(
        amount: String,
        description: String?,
        orderId: String?,
        ttlHours: String?,
    ): ApiResult<OneOffResponse> {
        val path = "/v1/app/links/one-off"
        // amount and ttlHours stay JSON strings, not numbers. A null description, orderId or
        // ttlHours is omitted, so {"amount":"10"} is the smallest body.
        val payload = body(
            "amount" to amount,
            "description" to description,
            "order_id" to orderId,
            "ttl_hours" to ttlHours,
        )
        // The payload is built before the token check, but nothing is sent without a token.
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")
        val response = try {
            // The same gated POST round trip as the other link calls.
            withContext(io) { call("POST", path, headers, payload) }
        } catch (t: CancellationException) {
            throw t
        } catch (e: Exception) {
            return ApiResult.Offline(e.javaClass.simpleName)
        }
        if (response.code in 200..299) {
            return try {
                // OneOffResponse is decoded with the shared lenient AppJson rules.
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
        // A 401 without invalid_code notifies SessionRefused and returns Unauthorized.
        if (response.code == 401 && errorBody.error != ERROR_INVALID_CODE) {
            SessionRefused.refused()
            return ApiResult.Unauthorized
        }
        if (response.code == 409 && errorBody.error == "no_tenant") {
            return ApiResult.NoTenant(errorBody.next ?: "/v1/app/tenant")
        }
        if (response.code == 429) {
            return ApiResult.RateLimited(errorBody.retryAfterSeconds ?: 60)
        }
        // The catch-all Failed keeps the raw body for the caller.
        return ApiResult.Failed(
            response.code,
            errorBody.error.ifBlank { "request_failed" },
            errorBody.messages.ifEmpty { listOf("That did not work. Try again in a moment.") },
            response.body,
        )
    }

    /**
     * Creates a product link. The name is required; description and ttlHours are optional.
     */
    suspend fun createProduct(
        name: String,
        amount: String,
        description: String?,
        ttlHours: String?,
    ): ApiResult<ProductResponse> {
        val path = "/v1/app/links/products"
        // The same body rules as createOneOff: null fields are dropped and amounts stay strings.
        val payload = body(
            "name" to name,
            "amount" to amount,
            "description" to description,
            "ttl_hours" to ttlHours,
        )
        // Without a token, the product is never posted.
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")
        val response = try {
            withContext(io) { call("POST", path, headers, payload) }
        } catch (t: CancellationException) {
            throw t
        } catch (e: Exception) {
            return ApiResult.Offline(e.javaClass.simpleName)
        }
        if (response.code in 200..299) {
            return try {
                // ProductResponse is also what archiveProduct returns, so both calls share its
                // decoding.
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
        // A refused 401 is handled here the same way as in the helpers.
        if (response.code == 401 && errorBody.error != ERROR_INVALID_CODE) {
            SessionRefused.refused()
            return ApiResult.Unauthorized
        }
        if (response.code == 409 && errorBody.error == "no_tenant") {
            return ApiResult.NoTenant(errorBody.next ?: "/v1/app/tenant")
        }
        if (response.code == 429) {
            return ApiResult.RateLimited(errorBody.retryAfterSeconds ?: 60)
        }
        // Any other status becomes Failed with the server's code or "request_failed".
        return ApiResult.Failed(
            response.code,
            errorBody.error.ifBlank { "request_failed" },
            errorBody.messages.ifEmpty { listOf("That did not work. Try again in a moment.") },
            response.body,
        )
    }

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
        // The token gate: with no stored token, the call returns Unauthorized and nothing is sent.
        val token = sessionToken() ?: return ApiResult.Unauthorized
        val headers = mapOf("Authorization" to "Session $token")
        val res: HttpResponse = try {
            // With a headers argument, this resolves to the blocking HttpResponse overload, which
            // runs inside withContext(io).
            withContext(io) { call(method, path, headers, body) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ApiResult.Offline(e.javaClass.simpleName)
        }
        if (res.code in 200..299) {
            return try {
                // A successful body decodes as the reified T with AppJson; settings, key rotation
                // and webhook secret calls all end up here.
                val decoded = appJson.decodeFromString<T>(res.body)
                (decoded as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let { SessionExpiry.observed(it) }
                ApiResult.Ok(decoded)
            } catch (e: Exception) {
                ApiResult.Failed(
                    res.code,
                    "unreadable_response",
                    listOf("The server sent something this app could not read."),
                )
            }
        }
        // An unreadable error body becomes a default ApiErrorBody.
        val error = try {
            appJson.decodeFromString<ApiErrorBody>(res.body)
        } catch (e: Exception) {
            ApiErrorBody()
        }
        // The delete case comes before the refused-session case, matching every other mapping.
        if (path == "/v1/app/account/delete" && res.code == 401) {
            return ApiResult.Ok(DeleteAccountResponse(true) as T)
        }
        if (res.code == 401 && error.error != ERROR_INVALID_CODE) {
            SessionRefused.refused()
            return ApiResult.Unauthorized
        }
        if (res.code == 409 && error.error == "no_tenant") {
            return ApiResult.NoTenant(error.next ?: "/v1/app/tenant")
        }
        if (res.code == 429) {
            return ApiResult.RateLimited(error.retryAfterSeconds ?: 60)
        }
        // The catch-all branch: the server's error code or "request_failed", its messages or the
        // generic sentence, and the raw body.
        return ApiResult.Failed(
            res.code,
            error.error.ifBlank { "request_failed" },
            error.messages.ifEmpty { listOf("That did not work. Try again in a moment.") },
            res.body,
        )
    }

    /** The JSON every call above decodes with. */
    private val appJson get() = AppJson

    /**
     * The one transport round trip every call above goes through: [baseUrl] + [path], run on
     * the calling thread (callers move it to [io]).
     */
    private fun call(method: String, path: String, headers: Map<String, String>, body: String?): HttpResponse =
        transport.execute(HttpRequest(method, baseUrl + path, headers, body))

    /** The keyed [call]'s status mapping, the same as every other call's. */
    private inline fun <reified T> decodeResponse(res: HttpResponse): ApiResult<T> {
        // Only 2xx replies are decoded as T. Everything else goes on to the error mapping below.
        if (res.code in 200..299) {
            return try {
                val decoded = appJson.decodeFromString<T>(res.body)
                (decoded as? CarriesSessionExpiry)?.currentSessionExpiresAt?.let { SessionExpiry.observed(it) }
                ApiResult.Ok(decoded)
            } catch (e: Exception) {
                ApiResult.Failed(res.code, "unreadable_response", listOf("The server sent something this app could not read."))
            }
        }
        // An unreadable error body becomes empty defaults before the status is checked.
        val error = try {
            appJson.decodeFromString<ApiErrorBody>(res.body)
        } catch (e: Exception) {
            ApiErrorBody()
        }
        // Unlike the other mappings, this one has no account-delete case, so a 401 here is always
        // Unauthorized or, with invalid_code, Failed.
        return when {
            res.code == 401 && error.error != ERROR_INVALID_CODE -> {
                SessionRefused.refused()
                ApiResult.Unauthorized
            }
            // Without a next step from the server, NoTenant points to "/v1/app/tenant".
            res.code == 409 && error.error == "no_tenant" -> ApiResult.NoTenant(error.next ?: "/v1/app/tenant")
            // Without a hint from the server, the wait is 60 seconds.
            res.code == 429 -> ApiResult.RateLimited(error.retryAfterSeconds ?: 60)
            else -> ApiResult.Failed(
                res.code,
                error.error.ifBlank { "request_failed" },
                error.messages.ifEmpty { listOf("That did not work. Try again in a moment.") },
                res.body,
            )
        }
    }

    // The calls the screens make.

    /** Redeems the e-mailed [code] for a session. Sent without a session token. */
    suspend fun redeem(email: String, code: String, deviceName: String): ApiResult<RedeemResponse> =
        call("POST", "/v1/app/sessions/redeem", body("email" to email, "code" to code, "device_name" to deviceName), authenticated = false)

    /**
     * Fetches the signed-in account through the gated GET helper.
     */
    suspend fun me(): ApiResult<MeResponse> = get("/v1/app/me")

    /**
     * Creates the tenant. All three fields are sent, since none of them can be null.
     */
    suspend fun createTenant(name: String, payeeVpa: String, payeeName: String): ApiResult<TenantCreated> =
        post("/v1/app/tenant", body("name" to name, "payee_vpa" to payeeVpa, "payee_name" to payeeName))

    /**
     * Fetches the summary through the gated GET helper.
     */
    suspend fun summary(): ApiResult<SummaryResponse> = get("/v1/app/summary")

    /**
     * The intent id is percent-encoded, so reserved characters cannot change the path.
     */
    suspend fun order(intentId: String): ApiResult<OrderResponse> = get("/v1/app/intents/${seg(intentId)}")

    /**
     * post's default body "{}" is sent, so the cancel request still carries a JSON object.
     */
    suspend fun cancelOrder(intentId: String): ApiResult<CancelResponse> =
        post("/v1/app/intents/${seg(intentId)}/cancel")

    /**
     * The rrn identifies the credit in the path, and the intent it is attributed to travels in the
     * body.
     */
    suspend fun attribute(intentId: String, rrn: String): ApiResult<AttributeResponse> =
        post("/v1/app/credits/${seg(rrn)}/attribute", body("intent_id" to intentId))

    /**
     * Lists product links through the gated GET helper.
     */
    suspend fun products(): ApiResult<ProductsResponse> = get("/v1/app/links/products")

    /**
     * The archive call reuses post's default "{}" body, and the product id is percent-encoded.
     */
    suspend fun archiveProduct(id: String): ApiResult<ProductResponse> =
        post("/v1/app/links/products/${seg(id)}/archive")

    /**
     * Reads the settings that saveSettings writes.
     */
    suspend fun settings(): ApiResult<SettingsResponse> = get("/v1/app/settings")

    /**
     * Lists devices through the gated GET helper.
     */
    suspend fun devices(): ApiResult<DevicesResponse> = get("/v1/app/devices")

    /**
     * The device id is percent-encoded into the path, and an empty JSON body is sent.
     */
    suspend fun revokeDevice(id: String): ApiResult<RevokeDeviceResponse> = post("/v1/app/devices/${seg(id)}/revoke")

    /**
     * Pairs the current device under the given name.
     */
    suspend fun pairSelf(name: String): ApiResult<PairSelfResponse> =
        post("/v1/app/devices/pair-self", body("name" to name))

    /**
     * Asks for a pairing code with an empty JSON body.
     */
    suspend fun pairingCode(): ApiResult<PairingCodeResponse> = post("/v1/app/devices/pairing-code")

    /**
     * Lists sessions through the gated GET helper.
     */
    suspend fun sessions(): ApiResult<SessionsResponse> = get("/v1/app/sessions")

    /**
     * Revoking returns an EmptyResponse, so Ok carries no data of use.
     */
    suspend fun revokeSession(id: String): ApiResult<EmptyResponse> = post("/v1/app/sessions/${seg(id)}/revoke")

    /**
     * Lists deliveries through the gated GET helper.
     */
    suspend fun deliveries(): ApiResult<DeliveriesResponse> = get("/v1/app/deliveries")

    /**
     * The delivery id is percent-encoded, and the replay is posted with "{}".
     */
    suspend fun replay(id: String): ApiResult<ReplayResponse> = post("/v1/app/deliveries/${seg(id)}/replay")
}

/** The decoded value of an [ApiResult.Ok], or null for any other variant. */
val <T> ApiResult<T>.valueOrNull: T?
    get() = (this as? ApiResult.Ok<T>)?.value

/** User-facing text for a failed result; empty for [ApiResult.Ok]. */
fun ApiResult<*>.messageOr(fallback: String): String = when (this) {
    is ApiResult.Ok -> ""
    is ApiResult.Failed -> {
        // Messages are joined with single spaces; ["Amount too low.", "Try 10."] becomes "Amount
        // too low. Try 10.".
        val joined = messages.joinToString(" ")
        // The fallback is used only when the joined text is blank, for example when every message
        // is empty or whitespace.
        if (joined.isNotBlank()) joined else fallback
    }
    // The non-Failed variants return fixed text and ignore fallback; RateLimited inserts its wait,
    // for example "Try again in 60s.".
    ApiResult.Unauthorized -> "Sign in again."
    is ApiResult.NoTenant -> "Set up your account first."
    is ApiResult.RateLimited -> "Too many attempts. Try again in ${retryAfterSeconds}s."
    is ApiResult.Offline -> "Couldn't reach the server. Check your connection and try again."
}
