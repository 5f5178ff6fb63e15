@file:JvmName("UnplacedViewModelKt")

package com.torvavel.reporter.ui.unplaced

import com.torvavel.reporter.net.JsonCredit
import com.torvavel.reporter.net.JsonOrder

/**
 * What a credit can be put on, for the picker.
 *
 * The credit's own candidate orders come first, then every other placeable order that is not
 * already among them.
 *
 * Dedupe by intent id, so where an order is both a candidate and in [placeable], the candidate's
 * copy is the one kept.
 */
fun choicesFor(credit: JsonCredit, placeable: List<JsonOrder>): List<JsonOrder> {
    // Candidates stay first in their own order. For example, candidates [A, B] and placeable [B,
    // C] give [A, B, C].
    val ranked = credit.candidateOrders
    val have = ranked.map { it.intentId }.toSet()
    return ranked + placeable.filterNot { it.intentId in have }
}
