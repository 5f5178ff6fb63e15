package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

/** A session list: the `sessions` array. */
@Serializable
data class SessionsResponse(
    val sessions: List<JsonSession> = emptyList(),
) : CarriesSessionExpiry {
    /** The current session's expiry, or null if no session is marked current. */
    override val currentSessionExpiresAt: Long? get() = sessions.firstOrNull { it.current }?.expiresAt
}
