package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Summary for the dashboard: the confirmed-today total, the open and parked counts,
 * the activity feed, and the feed block.
 */
@Serializable
data class SummaryResponse(
    @SerialName("confirmed_today_paise") val confirmedTodayPaise: Long,
    @SerialName("open_count") val openCount: Int,
    @SerialName("parked_count") val parkedCount: Int,
    val events: List<ActivityItem> = emptyList(),
    val feed: JsonFeed = JsonFeed(),
    @SerialName("as_of") val asOf: Long = 0,
)
