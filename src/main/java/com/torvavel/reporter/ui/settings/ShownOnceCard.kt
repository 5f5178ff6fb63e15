/*
 * Lays out one ShownOnce inside a column: a success banner carrying its warning, the title, then
 * the value in monospace with a test tag, followed by Copy and acknowledge buttons. Copy writes
 * the value to the clipboard through copyToClipboard, while the acknowledge button calls
 * dismissSecret on the view model.
 */
package com.torvavel.reporter.ui.settings

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.components.MlButtonKind
import com.torvavel.reporter.ui.theme.MlPalette
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType

/**
 * Card content for a value shown once, with Copy and a dismiss button side by
 * side. Copying does not dismiss the card.
 */
@Composable
internal fun ColumnScope.ShownOnceCard(
    shown: ShownOnce,
    palette: MlPalette,
    ctx: Context,
    vm: SettingsViewModel,
) {
    MlBanner(kind = BannerKind.SUCCESS, text = shown.warning)
    Text(text = shown.title, color = palette.fg, fontSize = MlType.t1, fontWeight = FontWeight.W600)
    Text(
        text = shown.value,
        modifier = Modifier.padding(vertical = MlSpace.s2).testTag("shown-once-value"),
        color = palette.fg,
        fontSize = MlType.t0,
        fontFamily = FontFamily.Monospace,
    )
    // Keyed on ctx and shown, so a different shown rebuilds the lambda and Copy never copies a
    // stale value; otherwise the same lambda survives recomposition.
    val copy = remember(ctx, shown) { { ctx.copyToClipboard(shown.value) } }
    MlButton(text = "Copy", onClick = copy)
    // The bound reference to dismissSecret is remembered per view model, keeping onClick stable
    // across recompositions.
    val acknowledge = remember(vm) { vm::dismissSecret }
    MlButton(
        text = "I have copied it",
        onClick = acknowledge,
        kind = MlButtonKind.GHOST,
    )
}
