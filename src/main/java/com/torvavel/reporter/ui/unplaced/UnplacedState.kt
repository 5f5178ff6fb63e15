package com.torvavel.reporter.ui.unplaced

import com.torvavel.reporter.net.JsonCredit
import com.torvavel.reporter.net.JsonOrder

/**
 * busyRrn names the one credit whose place or dismiss call is in flight.
 */
data class UnplacedState(
    val credits: List<JsonCredit>,
    val placeable: List<JsonOrder>,
    val busyRrn: String? = null,
    /** The credit the kennel is choosing to dismiss, if any. Non-null shows the
     *  confirm. */
    val dismissing: JsonCredit? = null,
    val toast: String? = null,
)
