@file:JvmName("FeedBackfillKt")

package com.torvavel.reporter

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow

/**
 * A count of 1 takes the singular form: 0, 1 and 3 give "Nothing new.", "1 payment found." and "3
 * payments found."
 */
internal fun scanSentence(outcome: ScanOutcome): String = when (outcome) {
    ScanOutcome.NoPermission -> "SMS access is off, so nothing could be scanned."
    is ScanOutcome.Scanned -> "Scanned the last 24 hours. " + when (outcome.found) {
        0 -> "Nothing new."
        1 -> "1 payment found."
        else -> "${outcome.found} payments found."
    }
}

/**
 * Runs [scan] each time a feed connection is signalled. A failed scan is
 * ignored so collection goes on; cancellation is passed through.
 */
suspend fun followFeedConnections(
    scan: suspend () -> ScanOutcome,
    connections: Flow<Unit> = FeedConnections.connections,
) {
    connections.collect {
        try {
            scan()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the collecting coroutine stops it, instead of being
            // swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            // A failed scan must not end the collection.
        }
    }
}
