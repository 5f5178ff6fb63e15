/*
 * Decoded JSON reply whose sent flag reads false when the field is absent.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

@Serializable
data class SentResponse(
    val sent: Boolean = false,
)
