/*
 * Theme-driven Compose surfaces: a status banner, a card, an empty-state card, a KPI tile and a
 * section header, all reading colours, shapes, spacing and type sizes from the shared Ml tokens.
 * The banner and the OK or WARN KPI tiles share one tint path, where a status colour is blended at
 * 12% alpha over the surface into an opaque fill. The order of each modifier chain decides what is
 * clipped, filled, bordered and tappable.
 */
package com.torvavel.reporter.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlPalette
import com.torvavel.reporter.ui.theme.MlShapes
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType

/**
 * The when is used as an expression, so it has to cover every BannerKind to compile; INFO reuses
 * the primary colour rather than a status colour.
 */
private fun BannerKind.colour(c: MlPalette): Color {
    return when (this) {
        BannerKind.ATTENTION -> c.warn
        BannerKind.DANGER -> c.danger
        BannerKind.SUCCESS -> c.ok
        BannerKind.INFO -> c.primary
    }
}

/**
 * Tint a status colour over the surface: the colour at 12% alpha, composited
 * onto the background into an opaque colour.
 */
private fun tint(on: Color, over: Color): Color =
    on.copy(alpha = 0.12f).compositeOverSafe(over)

/**
 * Source-over blend that uses this colour's own alpha and ignores the background's alpha, so the
 * result is always opaque; for example red at alpha 0.12 over white gives 0.12 + 1.0 × 0.88 = 1.0,
 * and over black it gives 0.12.
 */
private fun Color.compositeOverSafe(bg: Color): Color {
    val f = alpha
    return Color(
        red = red * f + bg.red * (1f - f),
        green = green * f + bg.green * (1f - f),
        blue = blue * f + bg.blue * (1f - f),
        alpha = 1f
    )
}

/**
 * A status banner: tinted surface and border in the colour of its kind, with
 * an optional action below the text.
 */
@Composable
fun MlBanner(
    kind: BannerKind,
    text: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null
) {
    val colors = Ml.colors
    val c = kind.colour(colors)
    // The outer vertical padding sits outside the clip, so the gap is left unpainted. Clipping
    // before background makes the fill follow the card shape, and the final s4 padding insets the
    // text inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = MlSpace.s2)
            .clip(MlShapes.card)
            .background(tint(c, colors.surface))
            .border(BorderStroke(1.dp, c), MlShapes.card)
            .padding(MlSpace.s4)
            // Announce state changes politely to screen readers.
            .semantics { liveRegion = LiveRegionMode.Polite }
    ) {
        Text(text = text, color = colors.fg, fontSize = MlType.t0)
        if (action != null) {
            // The action gets its own column with s3 top spacing, so it stacks below the text
            // whatever it contains.
            Column(Modifier.padding(top = MlSpace.s3)) { action() }
        }
    }
}

/**
 * The card: a clipped, bordered surface with s4 padding.
 *
 * Optionally tappable.
 */
@Composable
fun MlCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = Ml.colors
    // Clickable comes after clip and background, so the touch area and ripple follow the card
    // shape and leave out the outer vertical padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = MlSpace.s2)
            .clip(MlShapes.card)
            .background(colors.surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .border(BorderStroke(1.dp, colors.line), MlShapes.card)
            .padding(MlSpace.s4),
        content = content
    )
}

/**
 * A card with a single muted line and optional action.
 */
@Composable
fun MlEmptyState(text: String, action: (@Composable () -> Unit)? = null) {
    val colors = Ml.colors
    // MlCard is called without onClick, so the empty state is never tappable; muted text sets it
    // apart from normal content.
    MlCard {
        Text(text = text, color = colors.muted, fontSize = MlType.t0)
        if (action != null) {
            Column(Modifier.padding(top = MlSpace.s3)) { action() }
        }
    }
}

/**
 * The KPI tile: a tinted surface, bold number + small muted caption.
 * Tappable when a click handler is given.
 */
@Composable
fun MlKpi(
    value: String,
    label: String,
    tone: KpiTone = KpiTone.PLAIN,
    onClick: (() -> Unit)? = null
) {
    val colors = Ml.colors
    val fg = when (tone) {
        KpiTone.PLAIN -> colors.fg
        KpiTone.OK -> colors.ok
        KpiTone.WARN -> colors.warn
    }
    // PLAIN keeps the bare surface, while OK and WARN fill the tile with their own tone at 12%
    // through tint, matching the number's colour.
    val back = if (tone == KpiTone.PLAIN) colors.surface else tint(fg, colors.surface)
    // Unlike MlCard, there is no outer padding and no caller modifier. Clickable comes before the
    // s4 padding, so the inset area is tappable too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MlShapes.card)
            .background(back)
            .border(BorderStroke(1.dp, colors.line), MlShapes.card)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(MlSpace.s4)
    ) {
        Text(text = value, color = fg, fontSize = MlType.t3, fontWeight = FontWeight.Bold)
        Text(
            text = label,
            color = colors.muted,
            fontSize = MlType.t_1,
            modifier = Modifier.padding(top = MlSpace.s1)
        )
    }
}

/** Small heading above a card group. */
@Composable
fun MlSectionHeader(text: String) {
    val colors = Ml.colors
    // The top spacing (s5) is larger than the bottom (s2), so the header sits closer to the cards
    // it introduces.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = MlSpace.s5, bottom = MlSpace.s2),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = text, color = colors.fg, fontSize = MlType.t2, fontWeight = FontWeight.Bold)
    }
}
