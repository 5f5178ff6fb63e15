package com.torvavel.reporter.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.torvavel.reporter.EventLog
import com.torvavel.reporter.Outbox

fun refreshSettingsStatus(
    ctx: Context,
    queued: MutableIntState,
    lastContact: MutableState<Long?>,
) {
    val outbox = Outbox(ctx)
    // The finally closes the outbox even when count() throws, so a failed read never leaves it
    // open.
    val depth = try {
        outbox.count()
    } finally {
        outbox.close()
    }
    // An empty log makes lastOrNull() return null, so lastContact becomes null.
    val newestEvent = EventLog(ctx).recent().lastOrNull()
    queued.intValue = depth
    lastContact.value = newestEvent?.atMs
}
