package com.torvavel.reporter

/** Read and write the signed-in merchant session. */
interface AppSessionStore {
    fun sessionToken(): String?
    fun sessionExpiresAt(): Long
    fun signedInEmail(): String?
    /** Store [token] with its [email] and [expiresAt]. */
    fun saveSession(token: String, email: String, expiresAt: Long)
    /** Move the expiry without replacing the token or email (a sliding window). */
    fun slideSession(expiresAt: Long)
    fun clearSession()
}
