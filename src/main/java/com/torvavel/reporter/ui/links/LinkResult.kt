package com.torvavel.reporter.ui.links

/** A payment link with its amount, optional description and share URL. */
data class LinkResult(val amountPaise: Long, val description: String?, val payUrl: String, val shareUrl: String)
