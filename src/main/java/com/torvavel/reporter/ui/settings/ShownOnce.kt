/*
 * Title, secret value and warning for a one-time secret display.
 */
package com.torvavel.reporter.ui.settings

data class ShownOnce(
    val title: String,
    val value: String,
    val warning: String,
)
