package com.torvavel.reporter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The newest session expiry seen so far. Only ever moves forward.
 */
object SessionExpiry {
    private val _seen = MutableStateFlow(0L)
    val seen: StateFlow<Long> = _seen.asStateFlow()

    /**
     * Taking maxOf inside `update` stops a late, older expiry from moving the value back.
     */
    internal fun observed(expiresAt: Long) = _seen.update { maxOf(it, expiresAt) }
}
