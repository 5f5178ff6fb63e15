package com.torvavel.reporter

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** The 24-hour SMS scan, then one delivery of what it found. */
object FeedBackfill {
    /**
     * Without READ_SMS nothing is read: [ScanOutcome.NoPermission]. Otherwise [Backfill.run] over
     * the last 24 hours, then [Deliver.once] (the worker retries what it could not send),
     * answering how many messages were found.
     */
    suspend fun scanAndDeliver(context: Context): ScanOutcome = withContext(Dispatchers.IO) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) return@withContext ScanOutcome.NoPermission
        val found = Backfill.run(context, System.currentTimeMillis())
        if (found > 0 && Deliver.once(context) == Delivery.Result.RETRY) ReportWorker.enqueue(context)
        ScanOutcome.Scanned(found)
    }
}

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
