package com.torvavel.reporter

import android.content.Context
import com.torvavel.parser.HdfcParser

/**
 * One delivery attempt: drain what the outbox holds to the API, record the
 * outcome, and tell the merchant only when it is worth a notification.
 *
 * It builds the real collaborators; [Delivery] stays the unit-tested core.
 */
object Deliver {

    /**
     * Every collaborator is built per call from the application context, so no Activity is
     * retained.
     */
    fun once(context: Context): Delivery.Result {
        val app = context.applicationContext
        // A credential store that cannot be read during setup or drain means retry, never unpair.
        return try {
            val credentials = TokenStore(app)
            val events = EventLog(app)
            val notifier = Notifier(app)
            val client = ApiClient(UrlConnectionTransport())
            // The outbox is closed after the drain returns or throws.
            Outbox(app).use { outbox ->
                Delivery(
                    queue = outbox,
                    send = { token, entries -> client.report(token, entries) },
                    credentials = credentials,
                    onResult = { entry, result ->
                        // The amount for the log line is parsed from the stored body.
                        val paise = HdfcParser.parse(entry.body)?.amountPaise
                        events.record(eventLine(result, paise))
                        notificationTextFor(result, paise)?.let(notifier::show)
                    },
                    onUnpaired = { events.record("This phone was disconnected. Connect it again from Settings.") },
                ).drain()
            }
        } catch (_: CredentialsUnavailableException) {
            Delivery.Result.RETRY
        }
    }

    /** One event-log line per report result, amount always from the phone. */
    private fun eventLine(result: ReportResult, localAmountPaise: Long?): String {
        // A null amount is shown as zero rupees rather than dropping the line.
        val amount = Rupees.format(localAmountPaise ?: 0L)
        return when (result) {
            is ReportResult.Matched -> "$amount confirmed for ${result.orderId ?: result.intentId}"
            is ReportResult.Parked -> "$amount parked (${result.reason})"
            is ReportResult.Duplicate -> "$amount already recorded"
            ReportResult.WrongAccount -> "$amount ignored - different account"
            // This line has no amount, since the message was not read as a credit.
            ReportResult.Rejected -> "A message was not readable as a credit"
            is ReportResult.Unknown -> "$amount reported (${result.status})"
        }
    }
}
