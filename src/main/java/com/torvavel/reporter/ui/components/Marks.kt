/*
 * Maps order statuses, park reasons and source-kind strings to glyph, label and tone specs, and
 * draws them as Compose text marks. The plain functions orderPill, parkPill and sourceMark only
 * choose a PillSpec or SourceMark. The private colour function turns a tone into a colour from
 * Ml.colors. MlPill and MlSourceGlyph join the two steps. MlEvidenceBadge and MlAmount draw
 * monospace tags and rupee amounts with the same theme tokens.
 */
package com.torvavel.reporter.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.torvavel.reporter.Rupees
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlPalette
import com.torvavel.reporter.ui.theme.MlShapes
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType

/**
 * Maps an order status to a pill. An unmatched status such as "refunded" keeps the raw string as
 * its label, with a muted "·" glyph.
 */
fun orderPill(status: String): PillSpec =
    when (status) {
        "open" -> PillSpec("○", "Open", PillTone.INFO)
        "confirmed" -> PillSpec("●", "Confirmed", PillTone.OK)
        "expired" -> PillSpec("◌", "Expired", PillTone.MUTED)
        "cancelled" -> PillSpec("×", "Cancelled", PillTone.DANGER)
        else -> PillSpec("·", status, PillTone.MUTED)
    }

/** One spec per park reason; unknown reasons fall back to a muted pill with the raw value. */
fun parkPill(reason: String): PillSpec =
    when (reason) {
        "duplicate" -> PillSpec("≡", "Duplicate", PillTone.DANGER)
        "unplaced" -> PillSpec("?", "Unplaced", PillTone.WARN)
        "ambiguous" -> PillSpec("≈", "Ambiguous", PillTone.INFO)
        "stale" -> PillSpec("◌", "Stale", PillTone.MUTED)
        "late" -> PillSpec("»", "Late", PillTone.OK)
        else -> PillSpec("·", reason, PillTone.MUTED)
    }

/**
 * The when covers every PillTone with no else branch, so a new tone constant won't compile until
 * it gets a colour here. INFO borrows the palette's primary colour.
 */
private fun colour(tone: PillTone, c: MlPalette): Color =
    when (tone) {
        PillTone.OK -> c.ok
        PillTone.INFO -> c.primary
        PillTone.MUTED -> c.muted
        PillTone.WARN -> c.warn
        PillTone.DANGER -> c.danger
    }

/** A state predicate: bordered capsule, glyph before the word. */
@Composable
fun MlPill(spec: PillSpec) {
    // One tone colour is used at three strengths: full for the text, 0.12 alpha for the fill and
    // 0.4 for the border. The content description is only the label, so screen readers announce
    // the word without the glyph.
    val c = colour(spec.tone, Ml.colors)
    Text(
        spec.marked(),
        modifier = Modifier
            .clip(MlShapes.pill)
            .background(c.copy(alpha = 0.12f))
            .border(BorderStroke(1.dp, c.copy(alpha = 0.4f)), MlShapes.pill)
            .padding(horizontal = MlSpace.s3, vertical = MlSpace.s1)
            .semantics(mergeDescendants = false) { contentDescription = spec.label },
        color = c,
        fontSize = MlType.t1,
        fontWeight = FontWeight.W600,
    )
}

/** "rule · late" — a mono evidence tag; nothing is drawn when both parts are absent. */
@Composable
fun MlEvidenceBadge(rule: String?, late: Boolean) {
    if (rule == null && !late) return
    val c = Ml.colors
    val tag =
        listOfNotNull(rule, if (late) "late" else null).joinToString(" · ")
    Text(
        tag,
        modifier = Modifier
            .clip(MlShapes.control)
            .border(BorderStroke(1.dp, c.line), MlShapes.control)
            .padding(horizontal = MlSpace.s2, vertical = MlSpace.s1),
        fontSize = MlType.t1,
        fontFamily = FontFamily.Monospace,
        color = c.muted,
    )
}

/** Right-aligned monospace rupee amount. */
@Composable
fun MlAmount(
    paise: Long,
    size: TextUnit = MlType.t2,
    color: Color? = null,
) {
    // A null colour falls back to the palette foreground. Turning paise into display text is left
    // entirely to Rupees.format.
    val c = Ml.colors
    Text(
        Rupees.format(paise),
        fontSize = size,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.W700,
        color = color ?: c.fg,
        textAlign = TextAlign.End,
    )
}

/**
 * Branches are tried in order, with the exact kinds before the prefixes. So "credit_x" gives a
 * WARN "?" and "ingest_x" gives a DANGER "!", while anything else gets a muted "·".
 */
fun sourceMark(kind: String): SourceMark =
    when {
        kind == "payment_confirmed" -> SourceMark("●", PillTone.OK)
        kind == "order_expired" -> SourceMark("◌", PillTone.MUTED)
        kind.startsWith("credit_") -> SourceMark("?", PillTone.WARN)
        kind.startsWith("ingest_") -> SourceMark("!", PillTone.DANGER)
        else -> SourceMark("·", PillTone.MUTED)
    }

/** Source-kind glyph shown before a row. */
@Composable
fun MlSourceGlyph(kind: String) {
    val mark = sourceMark(kind)
    // Uses the same tone-to-colour mapping as the pills, so a glyph matches a pill of the same
    // tone.
    val c = colour(mark.tone, Ml.colors)
    Text(
        mark.glyph,
        modifier = Modifier
            // Hidden from accessibility: the glyph adds no semantics of its own.
            .clearAndSetSemantics {}
            .padding(end = MlSpace.s3),
        color = c,
        fontSize = MlType.t1,
        fontWeight = FontWeight.W700,
    )
}
