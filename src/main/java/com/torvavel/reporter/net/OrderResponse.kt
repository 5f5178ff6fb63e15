/*
 * Serializable wrapper holding one JsonOrder, read from an object's "order" field.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

@Serializable
data class OrderResponse(val order: JsonOrder)
