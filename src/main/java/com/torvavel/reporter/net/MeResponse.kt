/*
 * Decodes the account reply; tenant, feed and session_expires_at may be absent from the JSON and
 * then become null.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// account + tenant-presence descriptor; also carries the session expiry.
@Serializable
data class MeResponse(
    val email: String,
    val tenant: JsonTenant? = null,
    val feed: JsonFeed? = null,
    @SerialName("session_expires_at") val sessionExpiresAt: Long? = null,
) : CarriesSessionExpiry {
    /**
     * Passes the decoded expiry through unchanged, so an absent value stays null.
     */
    override val currentSessionExpiresAt: Long?
        get() = sessionExpiresAt
}
