package com.torvavel.reporter.ui.orders

import com.torvavel.reporter.net.JsonOrder

/** The Orders screen's state. */
data class OrdersState(
    val orders: List<JsonOrder>,
    val filter: String?,
    val nextCursor: String?,
    val loadingMore: Boolean = false,
    val toast: String? = null,
)
