package com.torvavel.reporter

/**
 * What happened in the SMS box, told to the screen that asked.
 */
sealed interface ScanOutcome {
    /** Finished; `found` is how many messages were found. */
    data class Scanned(val found: Int) : ScanOutcome

    /** The app was never allowed to read the box. */
    data object NoPermission : ScanOutcome
}
