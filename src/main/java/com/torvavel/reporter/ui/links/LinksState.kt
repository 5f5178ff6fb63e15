package com.torvavel.reporter.ui.links

import com.torvavel.reporter.net.JsonProduct

/**
 * Screen state for the links screen.
 *
 * @property products Link products to show.
 * @property result Last link result (null = nothing to show yet).
 * @property toast Ephemeral message to show; null = nothing pending.
 * @property archiving Product being archived (null = none).
 * @property busy True while an operation is in progress.
 */
data class LinksState(
    val products: List<JsonProduct>,
    val result: LinkResult? = null,
    val toast: String? = null,
    val archiving: JsonProduct? = null,
    val busy: Boolean = false,
)
