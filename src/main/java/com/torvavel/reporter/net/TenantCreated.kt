/*
 * Maps a JSON object holding a tenant and its api_key string.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TenantCreated(
    val tenant: JsonTenant,
    @SerialName("api_key") val apiKey: String,
)
