package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response carrying the device's API key; `api_key` is required.
 */
@Serializable
data class ApiKeyResponse(
    @SerialName("api_key") val apiKey: String,
)
