package com.torvavel.reporter

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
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
