package com.torvavel.reporter.ui.signin

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tells a signed-out phone that its account was deleted.
 *
 * Process-lifetime, so the message outlives any single screen and can be shown on sign-in.
 */
object AccountDeletionNotice {

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * Overwrites any earlier message, so a second post replaces the first rather than queuing
     * behind it.
     */
    fun post(text: String = "Your account has been deleted.") {
        _message.value = text
    }

    /**
     * Setting null hides the notice until the next post.
     */
    fun clear() {
        _message.value = null
    }
}
