package com.torvavel.reporter.ui.theme

import androidx.compose.runtime.Composable

/** Reads the current palette from a composable: `Ml.colors`. */
object Ml {
    val colors: MlPalette
        @Composable get() = LocalMlPalette.current
}
