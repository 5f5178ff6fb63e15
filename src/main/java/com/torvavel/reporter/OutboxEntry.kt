package com.torvavel.reporter

/**
 * A payment SMS awaiting delivery.
 */
data class OutboxEntry(
  val id: Long,
  val sender: String,
  val body: String,
  val receivedAtMs: Long,
)
