/*
 * Decodes a JSON product list; if the products key is missing, the list is empty.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

@Serializable
data class ProductsResponse(
    val products: List<JsonProduct> = emptyList(),
)
