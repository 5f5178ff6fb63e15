package com.torvavel.reporter.ui.links

/** Row-major ARGB pixel buffer + its square side length. */
class QrPixels(val pixels: IntArray, val side: Int)
