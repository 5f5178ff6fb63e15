/*
 * Builds rounded shapes from MlRadius: md for controls, lg for cards, pill for pills.
 */
package com.torvavel.reporter.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

/** Common ready-made shapes. */
object MlShapes {
    val control = RoundedCornerShape(MlRadius.md)
    val card = RoundedCornerShape(MlRadius.lg)
    val pill = RoundedCornerShape(MlRadius.pill)
}
