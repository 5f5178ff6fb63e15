/*
 * Pairs a banner kind with the text shown in a feed banner.
 */
package com.torvavel.reporter.ui.home

import com.torvavel.reporter.ui.components.BannerKind

data class FeedBannerText(val kind: BannerKind, val text: String)
