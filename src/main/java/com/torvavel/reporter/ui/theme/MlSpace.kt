package com.torvavel.reporter.ui.theme

import androidx.compose.ui.unit.dp

/** The 4dp spacing scale — pad with these, not bespoke values. */
object MlSpace {
    /**
     * Steps go 4, 8, 12, 16dp, then widen to 24, 32, 48, 64dp. Each is a multiple of 4.
     */
    val s1 = BrandTokens.Space.S1.dp          // s-1
    val s2 = BrandTokens.Space.S2.dp          // s-2
    val s3 = BrandTokens.Space.S3.dp          // s-3
    val s4 = BrandTokens.Space.S4.dp          // s-4
    val s5 = BrandTokens.Space.S5.dp          // s-5
    val s6 = BrandTokens.Space.S6.dp          // s-6
    val s7 = BrandTokens.Space.S7.dp          // s-7
    val s8 = BrandTokens.Space.S8.dp          // s-8
}
