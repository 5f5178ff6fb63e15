/*
 * Five tones; the private colour function maps each to a palette colour.
 */
package com.torvavel.reporter.ui.components

enum class PillTone { OK, INFO, MUTED, WARN, DANGER }
