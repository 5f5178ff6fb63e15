package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Error body returned by the API:
 * `{ "error": "...", "messages": ["..."], "next": "path", "retry_after_seconds": N }`.
 * Every field is optional.
 */
@Serializable
internal data class ApiErrorBody(
    val error: String = "",
    val messages: List<String> = emptyList(),
    val next: String? = null,
    @SerialName("retry_after_seconds") val retryAfterSeconds: Int? = null,
)
