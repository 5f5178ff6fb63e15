/*
 * Holds the raw design values as compile-time constants: colors as ARGB Longs, sizes as unitless
 * Floats and durations as Ints. MlRadius, MlSpace and MlMotion read these, with the first two
 * turning sizes into dp.
 */
package com.torvavel.reporter.ui.theme

/**
 * Brand design tokens: the light and dark palettes (ARGB), radii, type sizes, spacing and
 * motion durations.
 */
object BrandTokens {
    object Light {
        /**
         * Each color is 0xAARRGGBB held as a Long, because the FF alpha puts it above
         * Int.MAX_VALUE; every alpha here is FF, fully opaque.
         */
        const val BG = 0xFFF4F7FBL
        const val SURFACE = 0xFFFFFFFFL
        const val SURFACE_2 = 0xFFEEF2F8L
        const val LINE = 0xFFDCE3EEL
        const val FG = 0xFF0A1628L
        const val MUTED = 0xFF55627AL
        const val PRIMARY = 0xFF1D4ED8L
        const val PRIMARY_HOVER = 0xFF1E40AFL
        const val ON_PRIMARY = 0xFFFFFFFFL
        const val ACCENT = 0xFFC6F135L
        const val ON_ACCENT = 0xFF0A1628L
        const val OK = 0xFF3F6212L
        const val WARN = 0xFFB45309L
        const val DANGER = 0xFFB91C1CL
    }

    /**
     * Dark mirrors Light name for name, and ACCENT and ON_ACCENT are the same in both.
     */
    object Dark {
        const val BG = 0xFF060B1AL
        const val SURFACE = 0xFF0F172AL
        const val SURFACE_2 = 0xFF16213AL
        const val LINE = 0xFF1E293BL
        const val FG = 0xFFE7EDF7L
        const val MUTED = 0xFF94A3B8L
        const val PRIMARY = 0xFF60A5FAL
        const val PRIMARY_HOVER = 0xFF93C5FDL
        const val ON_PRIMARY = 0xFF0A1628L
        const val ACCENT = 0xFFC6F135L
        const val ON_ACCENT = 0xFF0A1628L
        const val OK = 0xFFA3E635L
        const val WARN = 0xFFFBBF24L
        const val DANGER = 0xFFF87171L
    }

    object Radius {
        const val R_SM = 6f
        const val R_MD = 10f
        const val R_LG = 14f
        const val R_XL = 20f
        /**
         * RoundedCornerShape caps corners at half the shape's shorter side, so this rounds any
         * control into a pill.
         */
        const val R_PILL = 999f
    }

    object Type {
        const val T_MINUS_1 = 12f
        const val T0 = 14f
        const val T1 = 16f
        const val T2 = 20f
        const val T3 = 25f
        /**
         * From T1 up, each step is about 1.25 times the last: 16, 20, 25, then 31.25 (stored
         * 31.2496).
         */
        const val T4 = 31.2496f
        const val T5 = 39.0624f
        const val T6 = 48.8288f
    }

    object Space {
        /**
         * Steps rise by 4 up to S4 (16), then by 8 and 16: 24, 32, 48, 64.
         */
        const val S1 = 4f
        const val S2 = 8f
        const val S3 = 12f
        const val S4 = 16f
        const val S5 = 24f
        const val S6 = 32f
        const val S7 = 48f
        const val S8 = 64f
    }

    object Motion {
        const val D_FAST = 150
        const val D_BASE = 250
        const val D_SLOW = 400
    }

    /** Primary control height. */
    const val CONTROL_H: Float = 44f
}
