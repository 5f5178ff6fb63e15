package com.torvavel.reporter.ui.components

/** How a KPI tile colours its number: plain, good news, or needing attention. */
enum class KpiTone { PLAIN, OK, WARN }
