package com.torvavel.reporter.ui.orders

import com.torvavel.reporter.net.JsonOrder

/** The open order sheet: the order, plus the cancel confirmation and last notice. */
internal data class OrderSheetState(
    val order: JsonOrder,
    /** The in-sheet "are you sure?" step is showing. */
    val confirming: Boolean = false,
    val cancelling: Boolean = false,
    /** A one-line note shown in the sheet (e.g. "Cancelled."). */
    val notice: String? = null,
    val noticeIsGood: Boolean = false,
)
