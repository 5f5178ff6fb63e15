/*
 * Immutable snapshot of loaded activity items plus an optional pending toast message.
 */
package com.torvavel.reporter.ui.activity

import com.torvavel.reporter.net.ActivityItem

data class ActivityState(val items: List<ActivityItem>, val toast: String? = null)
