package com.torvavel.reporter.ui

/**
 * A single navigation entry on the More screen: tapping one routes via the
 * navigation callback.
 */
data class MoreEntry(
    val route: String,
    val label: String,
    val blurb: String,
)
