/*
 * Re-exports the BrandTokens motion durations under shorter names, still as compile-time
 * constants.
 */
package com.torvavel.reporter.ui.theme

/** Unified motion durations. */
object MlMotion {
    const val FAST = BrandTokens.Motion.D_FAST
    const val BASE = BrandTokens.Motion.D_BASE
    const val SLOW = BrandTokens.Motion.D_SLOW
}
