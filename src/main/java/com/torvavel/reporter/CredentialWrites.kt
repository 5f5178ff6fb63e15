package com.torvavel.reporter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Broadcasts that the stored pairing changed, so observing UI can re-read
 * [Credentials] immediately.
 */
internal object CredentialWrites {
    private val _writes = MutableStateFlow(0L)

    /** Increments on every credential write or clear. */
    val writes: StateFlow<Long> = _writes.asStateFlow()

    /**
     * The atomic update means concurrent writes each add one, so every write changes the value and
     * reaches observers.
     */
    internal fun wrote() = _writes.update { it + 1L }
}
