package com.torvavel.reporter.ui.theme

import androidx.compose.ui.unit.sp

/** Type scale (sp). */
object MlType {
    val t_1 = 12f.sp
    val t0 = 14f.sp
    val t1 = 16f.sp
    val t2 = 20f.sp
    val t3 = 25f.sp
    /**
     * Steps above t1 grow about 1.25x each: 16, 20, 25, 31.25.
     */
    val t4 = 31.2496f.sp
    val t5 = 39.0624f.sp
    val t6 = 48.8288f.sp
}
