package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

/** Result of attributing a credit code: the resulting [credit] state, and the [order] when present. */
@Serializable
data class AttributeResponse(val order: JsonOrder? = null, val credit: JsonCredit)
