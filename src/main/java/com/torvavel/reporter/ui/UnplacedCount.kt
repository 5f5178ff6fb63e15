package com.torvavel.reporter.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Unplaced tab's badge count, kept for the app's lifetime.
 */
object UnplacedCount {

    private val _value = MutableStateFlow(0)
    val value: StateFlow<Int> = _value.asStateFlow()

    /** Never below zero. */
    fun set(n: Int) {
        // A negative count such as -3 is stored as 0.
        _value.value = maxOf(0, n)
    }
}
