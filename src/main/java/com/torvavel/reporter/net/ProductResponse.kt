/*
 * Decodes a JSON body that wraps one JsonProduct under the key product.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

@Serializable
data class ProductResponse(
    val product: JsonProduct,
)
