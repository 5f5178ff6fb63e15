package com.torvavel.reporter.net

/** The header that carries the API version the keyed [AppApi] call speaks. */
const val API_VERSION_HEADER = "X-Api-Version"
const val API_VERSION = "1"

/** The header that carries a caller's idempotency key. */
const val IDEMPOTENCY_KEY_HEADER = "Idempotency-Key"

/** Whether a keyed [AppApi] call may send the caller's Idempotency-Key. */
enum class IdempotencyKeyPolicy { NoKey, CallerKey }
