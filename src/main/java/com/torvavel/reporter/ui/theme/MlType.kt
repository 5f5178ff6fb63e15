/*
 * Converts each BrandTokens.Type step into an sp value once, when the object is first used, giving
 * the shared scale that mlTypography reads.
 */
package com.torvavel.reporter.ui.theme

import androidx.compose.ui.unit.sp

/** Type scale (sp). */
object MlType {
    val t_1 = BrandTokens.Type.T_MINUS_1.sp
    val t0 = BrandTokens.Type.T0.sp
    val t1 = BrandTokens.Type.T1.sp
    val t2 = BrandTokens.Type.T2.sp
    val t3 = BrandTokens.Type.T3.sp
    val t4 = BrandTokens.Type.T4.sp
    val t5 = BrandTokens.Type.T5.sp
    val t6 = BrandTokens.Type.T6.sp
}
