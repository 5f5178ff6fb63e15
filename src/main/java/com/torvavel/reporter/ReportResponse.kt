/*
 * Holds accepted and rejected counts beside a list of ReportResult entries.
 */
package com.torvavel.reporter

data class ReportResponse(
  val accepted: Int,
  val rejected: Int,
  val results: List<ReportResult>,
)
