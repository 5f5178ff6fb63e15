package com.torvavel.reporter.ui.settings

/** One editable bounded numeric field: its key, label, hint and test tag. */
internal data class BoundedField(
    val key: String,
    val label: String,
    val hint: String,
    val tag: String,
)
