package com.torvavel.reporter.ui

import androidx.annotation.DrawableRes

/** One door on the bottom bar. */
data class Tab(val route: String, val label: String, @DrawableRes val icon: Int)
