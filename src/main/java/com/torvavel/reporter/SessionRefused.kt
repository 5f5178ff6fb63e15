/*
 * Broadcasts a bare signal to any current collectors each time refused() is called, without ever
 * suspending the caller.
 */
package com.torvavel.reporter

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Signals that the session we had was refused.
 */
object SessionRefused {
    /**
     * One spare buffer slot with DROP_OLDEST means tryEmit never fails, and back-to-back refusals
     * collapse into one for a slow collector.
     */
    private val _refusals = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val refusals: SharedFlow<Unit> = _refusals.asSharedFlow()

    internal fun refused() {
        _refusals.tryEmit(Unit)
    }
}
