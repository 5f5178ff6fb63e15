package com.torvavel.reporter.ui

/**
 * Whether SMS access is granted or blocked, and the two calls that act on it:
 * the runtime dialog and the system settings screen (the only way back from
 * "don't ask again").
 */
class SmsAccess(
    val granted: Boolean,
    val blocked: Boolean,
    val ask: () -> Unit,
    val openSystemSettings: () -> Unit,
)
