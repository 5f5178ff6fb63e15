/*
 * Holds a dismiss result's rrn and status; an absent changed reads false.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

@Serializable
data class DismissResponse(
    val rrn: String,
    val status: String,
    val changed: Boolean = false,
)
