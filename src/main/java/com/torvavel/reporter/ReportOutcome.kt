/*
 * Sealed, so a when over these four cases needs no else branch; only Ok carries a parsed response.
 */
package com.torvavel.reporter

/**
 * One round-trip.
 */
sealed interface ReportOutcome {
  data class Ok(val response: ReportResponse) : ReportOutcome
  /**
   * afterSeconds is nullable, so callers must cope with a missing delay.
   */
  data class Retry(val code: Int, val afterSeconds: Int?) : ReportOutcome
  data class Dropped(val error: String?) : ReportOutcome
  data object Unauthorized : ReportOutcome
}
