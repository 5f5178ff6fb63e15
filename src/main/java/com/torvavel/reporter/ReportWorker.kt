package com.torvavel.reporter

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Runs [Deliver.once] whenever there's connectivity.
 *
 * Scheduling is unique + APPEND_OR_REPLACE, so repeated enqueues share one unique work chain.
 */
class ReportWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    /**
     * As an expression, this `when` must cover every `Delivery.Result`, so a new value won't
     * compile until it is mapped here.
     */
    override fun doWork(): Result = when (Deliver.once(applicationContext)) {
        Delivery.Result.DONE -> Result.success()
        Delivery.Result.RETRY -> Result.retry() // backoff comes from the WorkRequest
        Delivery.Result.NOT_PAIRED -> Result.success() // nothing to deliver *to*; keep the queue, do not spin
    }

    companion object {
        private const val WORK_NAME = "report"

        fun enqueue(context: Context) {
            // Exponential backoff from 10 seconds: retries wait about 10, 20, 40 seconds and so
            // on, up to WorkManager's cap.
            val request = OneTimeWorkRequest.Builder(ReportWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
            // APPEND_OR_REPLACE queues this request after pending work. If that work failed or was
            // cancelled, the chain is replaced so the failure isn't inherited.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }
    }
}
