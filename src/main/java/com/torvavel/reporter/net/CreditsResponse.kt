/*
 * Serializable holder of credits and placeable orders; either list defaults to empty when missing.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

@Serializable
data class CreditsResponse(
    val credits: List<JsonCredit> = emptyList(),
    val placeable: List<JsonOrder> = emptyList(),
)
