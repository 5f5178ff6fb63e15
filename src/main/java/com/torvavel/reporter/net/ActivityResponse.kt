package com.torvavel.reporter.net

import kotlinx.serialization.Serializable

/**
 * Activity log envelope; [items] is empty when the field is absent.
 */
@Serializable
data class ActivityResponse(
    val items: List<ActivityItem> = emptyList(),
)
