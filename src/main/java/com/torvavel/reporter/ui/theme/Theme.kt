/*
 * Builds a dark and a light palette from BrandTokens colors and exposes the active one through a
 * static composition local. It also maps that palette onto a Material 3 ColorScheme and builds a
 * Typography from the MlType scale. TorvavelTheme picks the palette from its dark flag, which
 * defaults to the system setting. It then provides the palette and its foreground as the default
 * content color, and wraps content in MaterialTheme. Material components and code that reads
 * LocalMlPalette therefore see the same colors.
 */
package com.torvavel.reporter.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Each field wraps the matching BrandTokens.Dark value in a Color; LightPalette fills the same
 * fields from BrandTokens.Light, so TorvavelTheme can swap one for the other without any other
 * change.
 */
val DarkPalette =
    MlPalette(
        bg = Color(BrandTokens.Dark.BG),
        surface = Color(BrandTokens.Dark.SURFACE),
        surface2 = Color(BrandTokens.Dark.SURFACE_2),
        line = Color(BrandTokens.Dark.LINE),
        fg = Color(BrandTokens.Dark.FG),
        muted = Color(BrandTokens.Dark.MUTED),
        primary = Color(BrandTokens.Dark.PRIMARY),
        primaryHover = Color(BrandTokens.Dark.PRIMARY_HOVER),
        onPrimary = Color(BrandTokens.Dark.ON_PRIMARY),
        accent = Color(BrandTokens.Dark.ACCENT),
        onAccent = Color(BrandTokens.Dark.ON_ACCENT),
        ok = Color(BrandTokens.Dark.OK),
        warn = Color(BrandTokens.Dark.WARN),
        danger = Color(BrandTokens.Dark.DANGER),
    )

val LightPalette =
    MlPalette(
        bg = Color(BrandTokens.Light.BG),
        surface = Color(BrandTokens.Light.SURFACE),
        surface2 = Color(BrandTokens.Light.SURFACE_2),
        line = Color(BrandTokens.Light.LINE),
        fg = Color(BrandTokens.Light.FG),
        muted = Color(BrandTokens.Light.MUTED),
        primary = Color(BrandTokens.Light.PRIMARY),
        primaryHover = Color(BrandTokens.Light.PRIMARY_HOVER),
        onPrimary = Color(BrandTokens.Light.ON_PRIMARY),
        accent = Color(BrandTokens.Light.ACCENT),
        onAccent = Color(BrandTokens.Light.ON_ACCENT),
        ok = Color(BrandTokens.Light.OK),
        warn = Color(BrandTokens.Light.WARN),
        danger = Color(BrandTokens.Light.DANGER),
    )

/**
 * Raw CONTROL_H token converted to dp once, as a shared control height.
 */
val MlControlHeight: Dp = BrandTokens.CONTROL_H.dp

/**
 * Start and end share s4, so content sits evenly between the sides, while top and bottom take
 * their own steps, s5 and s8.
 */
val MlScreenPadding =
    PaddingValues(
        start = MlSpace.s4,
        top = MlSpace.s5,
        end = MlSpace.s4,
        bottom = MlSpace.s8,
    )

/**
 * Static local: reading it outside TorvavelTheme yields DarkPalette, and a new value recomposes
 * the whole subtree.
 */
val LocalMlPalette: ProvidableCompositionLocal<MlPalette> = staticCompositionLocalOf { DarkPalette }

/**
 * Several Material roles share one palette color, so changing a palette field shifts every role
 * mapped to it.
 */
fun MlPalette.toColorScheme(dark: Boolean): ColorScheme = with(this) {
    // All container roles use surface2 with fg on top, inverseSurface swaps fg and bg, and error
    // content draws bg on danger; the five surfaceContainer levels collapse to three colors: bg
    // for Low and Lowest, surface for the middle, and surface2 for High and Highest.
    ColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = surface2,
        onPrimaryContainer = fg,
        inversePrimary = primaryHover,
        secondary = accent,
        onSecondary = onAccent,
        secondaryContainer = surface2,
        onSecondaryContainer = fg,
        tertiary = primaryHover,
        onTertiary = onPrimary,
        tertiaryContainer = surface2,
        onTertiaryContainer = fg,
        background = bg,
        onBackground = fg,
        surface = surface,
        onSurface = fg,
        surfaceVariant = surface2,
        onSurfaceVariant = muted,
        surfaceTint = primary,
        inverseSurface = fg,
        inverseOnSurface = bg,
        error = danger,
        onError = bg,
        errorContainer = surface2,
        onErrorContainer = danger,
        outline = line,
        outlineVariant = line,
        scrim = bg,
        surfaceBright = surface2,
        surfaceDim = bg,
        surfaceContainer = surface,
        surfaceContainerHigh = surface2,
        surfaceContainerHighest = surface2,
        surfaceContainerLow = bg,
        surfaceContainerLowest = bg,
    )
}

/**
 * A new Typography is built on each call, including every TorvavelTheme recomposition.
 */
fun mlTypography(): Typography {
    // Material Typography built from the MlType scale.
    val base = Typography()
    // Every overridden role copies this style, so a property added here, such as a font family,
    // reaches all of them.
    val body = TextStyle(fontSize = MlType.t1)
    // Roles not listed, such as displaySmall or labelMedium, keep Material defaults; overridden
    // roles carry only the size, weight and alignment set here. For example, titleMedium and
    // bodyLarge are both t1 and differ only by W600.
    return base.copy(
        displayLarge = body.copy(fontSize = MlType.t6, fontWeight = FontWeight.W800),
        displayMedium = body.copy(fontSize = MlType.t5, fontWeight = FontWeight.W800),
        headlineLarge = body.copy(fontSize = MlType.t4, fontWeight = FontWeight.W700),
        headlineMedium = body.copy(fontSize = MlType.t3, fontWeight = FontWeight.W700),
        titleLarge = body.copy(fontSize = MlType.t2, fontWeight = FontWeight.W600),
        titleMedium = body.copy(fontSize = MlType.t1, fontWeight = FontWeight.W600),
        bodyLarge = body,
        bodyMedium = body.copy(fontSize = MlType.t0),
        bodySmall = body.copy(fontSize = MlType.t_1),
        labelLarge = body.copy(fontSize = MlType.t0, fontWeight = FontWeight.W600),
        labelSmall = body.copy(fontSize = MlType.t_1, fontWeight = FontWeight.W500, textAlign = TextAlign.Center),
    )
}

/**
 * Root theme wrapper. Provides the palette via [LocalMlPalette] and the matching Material color scheme.
 */
@Composable
fun TorvavelTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Both palettes are top-level values, so toggling dark swaps instances rather than rebuilding
    // colors.
    val palette = if (dark) DarkPalette else LightPalette
    // LocalContentColor is set to fg, so Text and Icon default to the palette foreground even
    // outside Material surfaces.
    CompositionLocalProvider(
        LocalMlPalette provides palette,
        LocalContentColor provides palette.fg,
    ) {
        // Nested inside the provider, so content sees the palette local and the Material theme
        // together.
        MaterialTheme(
            colorScheme = palette.toColorScheme(dark),
            typography = mlTypography(),
            content = content
        )
    }
}
