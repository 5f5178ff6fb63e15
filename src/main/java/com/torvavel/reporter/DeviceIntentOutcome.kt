package com.torvavel.reporter

/**
 * One checkout started with the device token ends as created, refused, a wait-and-retry, or
 * failure.
 */
sealed interface DeviceIntentOutcome {
    data class Ok(
        val intentId: String,
        val orderId: String,
        val payUrl: String,
        val qrUrl: String,
        val expiresAt: Long,
    ) : DeviceIntentOutcome
    data object Unauthorized : DeviceIntentOutcome
    data class RateLimited(val retryAfterSeconds: Int) : DeviceIntentOutcome
    /** A checkout the server refused, with the code and error it answered. */
    data class Failed(val code: Int, val error: String?) : DeviceIntentOutcome
}
