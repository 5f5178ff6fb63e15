/*
 * Five button styles; DESTRUCTIVE and DANGER are separate constants.
 */
package com.torvavel.reporter.ui.components

enum class MlButtonKind { PRIMARY, SECONDARY, DESTRUCTIVE, DANGER, GHOST }
