package com.torvavel.reporter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * SMS_RECEIVED: the parts of each sender's message are joined, handed to [Intake], and a
 * delivery is scheduled when one was queued.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        var queued = false
        Outbox(context).use { outbox ->
            // A long message arrives in several parts from one sender; they are one alert.
            parts.groupBy { it.originatingAddress }.forEach { (sender, pieces) ->
                val body = SmsBody(pieces.joinToString("") { it.messageBody ?: "" })
                val receivedAt = pieces.first().timestampMillis
                if (Intake.accept(sender, body, receivedAt, outbox)) queued = true
            }
        }
        if (queued) ReportWorker.enqueue(context)
    }
}
