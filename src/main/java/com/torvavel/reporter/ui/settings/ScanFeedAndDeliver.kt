package com.torvavel.reporter.ui.settings

import android.content.Context

import com.torvavel.reporter.FeedBackfill
import com.torvavel.reporter.ScanOutcome

/**
 * Scans the feed and delivers what it finds, using the default window.
 */
suspend fun scanFeedAndDeliver(ctx: Context): ScanOutcome = FeedBackfill.scanAndDeliver(ctx)
