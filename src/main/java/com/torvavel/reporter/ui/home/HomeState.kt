/*
 * Home summary snapshot: today's confirmed total in paise, open and parked counts, activity
 * events, feed and asOf.
 */
package com.torvavel.reporter.ui.home

import com.torvavel.reporter.net.ActivityItem
import com.torvavel.reporter.net.JsonFeed

data class HomeState(
    val confirmedTodayPaise: Long,
    val openCount: Int,
    val parkedCount: Int,
    val events: List<ActivityItem>,
    val feed: JsonFeed,
    val asOf: Long,
)
