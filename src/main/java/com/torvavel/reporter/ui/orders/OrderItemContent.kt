package com.torvavel.reporter.ui.orders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.torvavel.reporter.net.JsonOrder

// Item content for the orders list: renders the row at the given index.
internal class OrderItemContent(
    private val items: List<JsonOrder>,
    private val onOpen: (JsonOrder) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index falls outside items.
        val order = items[index]
        // Keyed on both so the lambda keeps its identity between recompositions and is rebuilt
        // when either changes.
        val onClick = remember(onOpen, order) { { onOpen(order) } }
        OrderRow(order = order, onOpen = onClick)
    }
}
