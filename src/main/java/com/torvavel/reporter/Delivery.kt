package com.torvavel.reporter

/**
 * Drains the outbox to the API.
 *
 * Stateless on purpose: it reads the token fresh at the start of every drain, so
 * a re-pairing after a 401 starts clean. One 200 per batch removes exactly the
 * sent rows; a 400 drops the whole batch so one bad message can never wedge the
 * rows behind it.
 */
class Delivery(
    private val queue: OutboxQueue,
    private val send: (token: String, entries: List<OutboxEntry>) -> ReportOutcome,
    private val credentials: Credentials,
    private val onResult: (OutboxEntry, ReportResult) -> Unit,
    private val onUnpaired: () -> Unit,
) {
    enum class Result {
        /** The queue is empty. */
        DONE,
        /** Transient failure: reschedule. */
        RETRY,
        /** No valid token, or it was just cleared: nothing to deliver to. */
        NOT_PAIRED,
    }

    fun drain(): Result {
        // An unreadable store means RETRY; a missing token means NOT_PAIRED.
        val token = try {
            credentials.deviceToken()
        } catch (_: CredentialsUnavailableException) {
            return Result.RETRY
        } ?: return Result.NOT_PAIRED

        while (true) {
            // Each call sends at most MAX_REPORT_MESSAGES rows; the loop repeats until the queue
            // is empty or a send does not succeed.
            val batch = queue.peek(Config.MAX_REPORT_MESSAGES)
            if (batch.isEmpty()) return Result.DONE

            when (val outcome = send(token, batch)) {
                is ReportOutcome.Ok -> {
                    // Results pair with messages by position. Rows without a
                    // result are still removed with the batch.
                    batch.forEachIndexed { i, entry ->
                        outcome.response.results.getOrNull(i)?.let { onResult(entry, it) }
                    }
                    // Rows are deleted only after every callback runs; if a callback throws, the
                    // batch stays queued and is sent again.
                    queue.delete(batch.map { it.id })
                }
                ReportOutcome.Unauthorized -> {
                    // The token is cleared before onUnpaired runs, so the handler already sees the
                    // phone as unpaired.
                    credentials.clear()
                    onUnpaired()
                    return Result.NOT_PAIRED
                }
                is ReportOutcome.Dropped -> {
                    // Retrying can never succeed for these rows; remove quietly.
                    queue.delete(batch.map { it.id })
                }
                is ReportOutcome.Retry -> return Result.RETRY
            }
        }
    }
}
