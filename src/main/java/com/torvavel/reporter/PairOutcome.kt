package com.torvavel.reporter

/**
 * One pairing attempt ends as success, a wait-and-retry, or refusal.
 */
sealed interface PairOutcome {
  data class Ok(val deviceToken: String, val tenantName: String) : PairOutcome
  data class RateLimited(val retryAfterSeconds: Int) : PairOutcome
  /** A pairing the server refused, with the code and error it answered. */
  data class Failed(val code: Int, val error: String?) : PairOutcome
}
