/*
 * Carries a device token and tenant name, the same fields PairOutcome.Ok holds.
 */
package com.torvavel.reporter

data class PairResponse(
  val deviceToken: String,
  val tenantName: String,
)
