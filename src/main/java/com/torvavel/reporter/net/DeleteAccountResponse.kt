/*
 * Serializable reply whose deleted flag reads false when the field is absent.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountResponse(
    val deleted: Boolean = false,
)
