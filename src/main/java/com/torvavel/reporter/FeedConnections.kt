package com.torvavel.reporter

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Signals that the feed has connected.
 */
object FeedConnections {
    // No replay: a signal with no collector at that moment is dropped; one
    // extra slot keeps the newest signal for a slow collector.
    private val _connections = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Number of active collectors of [connections].
     */
    val hosts: StateFlow<Int> = _connections.subscriptionCount

    /**
     * A read-only view, so only connected() can emit.
     */
    val connections: SharedFlow<Unit> = _connections.asSharedFlow()

    internal fun connected() {
        // With one slot and DROP_OLDEST, tryEmit never fails or suspends, so a burst of signals
        // collapses into the newest pending one.
        _connections.tryEmit(Unit)
    }
}
