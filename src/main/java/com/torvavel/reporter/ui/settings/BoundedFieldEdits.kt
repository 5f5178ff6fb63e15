package com.torvavel.reporter.ui.settings

/**
 * The hoisted edit state of the bounded fields: [fields] holds the fields being edited, and
 * [onType] feeds typed text back in for the field at the given index.
 */
internal class BoundedFieldEdits(
    val fields: List<NumberField>,
    val onType: (Int, String) -> Unit,
)
