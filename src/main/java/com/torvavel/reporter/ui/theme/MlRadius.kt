package com.torvavel.reporter.ui.theme

import androidx.compose.ui.unit.dp

/** The radius scale, from BrandTokens. */
object MlRadius {
    /**
     * BrandTokens floats become dp once, when this object is first used.
     */
    val sm = BrandTokens.Radius.R_SM.dp       // r-sm
    val md = BrandTokens.Radius.R_MD.dp       // r-md
    val lg = BrandTokens.Radius.R_LG.dp       // r-lg
    val xl = BrandTokens.Radius.R_XL.dp       // r-xl
    val pill = BrandTokens.Radius.R_PILL.dp    // r-pill
}
