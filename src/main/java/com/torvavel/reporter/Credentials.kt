package com.torvavel.reporter

/**
 * Where the pairing lives. The device token is the secret that authorizes
 * reports.
 */
interface Credentials {
    /** The device token, or null when this phone is not paired. */
    fun deviceToken(): String?

    /** The merchant organization name saved with the pairing. */
    fun tenantName(): String?

    fun save(deviceToken: String, tenantName: String)

    /** Forget the pairing entirely. */
    fun clear()
}
