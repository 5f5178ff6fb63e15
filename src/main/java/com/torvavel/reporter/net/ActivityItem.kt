package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

/**
 * One logged activity event. [detail] is optional and defaults to empty.
 */
@Serializable
data class ActivityItem(
    val at: Long,
    val kind: String,
    val headline: String,
    val detail: String = "",
)
