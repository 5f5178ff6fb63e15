/*
 * Shared feedback pieces for the app's screens: a confirmation dialog, a timed toast overlay and a
 * hairline divider, all coloured from the Ml theme. The dialog and the toast do not hide
 * themselves. Each reports through its callbacks and leaves the caller to clear the state that
 * shows it.
 */
package com.torvavel.reporter.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlShapes
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType
import kotlinx.coroutines.delay

/** How long a toast stays up before [MlToastHost] reports it shown. */
private const val TOAST_MS = 4_000L

/**
 * Asks before an action that cannot be taken back. [destructive] paints the confirm button in
 * the danger colour.
 */
@Composable
fun MlConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = true,
) {
    val colors = Ml.colors
    // Tapping outside the dialog or pressing back calls onDismiss, the same as the Keep it button.
    // The onConfirm callback does not also dismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.testTag("confirm")) {
                // The confirm label is in danger colour by default and in primary colour only when
                // destructive is false.
                Text(confirmLabel, color = if (destructive) colors.danger else colors.primary, fontWeight = FontWeight.W600)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("confirm-dismiss")) {
                Text("Keep it", color = colors.muted)
            }
        },
        title = { Text(title, color = colors.fg, fontSize = MlType.t1, fontWeight = FontWeight.W600) },
        text = { Text(body, color = colors.muted, fontSize = MlType.t0) },
        shape = MlShapes.card,
        containerColor = colors.surface,
    )
}

/** A short message over the bottom of the screen; [onShown] runs once it has been up a while. */
@Composable
fun MlToastHost(toast: String?, onShown: () -> Unit) {
    // Once the caller clears the toast, the effect below leaves composition and is cancelled, so
    // onShown does not fire for that toast.
    if (toast == null) return
    // Keyed on the text, so a different message restarts the four-second wait. The same text shown
    // again in a row keeps the running timer.
    LaunchedEffect(toast) {
        delay(TOAST_MS)
        onShown()
    }
    Box(Modifier.fillMaxSize().padding(MlSpace.s4), contentAlignment = Alignment.BottomCenter) {
        // The colours are swapped from the page, with foreground as fill and background as text.
        Text(
            toast,
            modifier = Modifier
                .fillMaxWidth()
                .clip(MlShapes.card)
                .background(Ml.colors.fg)
                .padding(MlSpace.s4)
                .testTag("toast"),
            color = Ml.colors.bg,
            fontSize = MlType.t0,
        )
    }
}

/** A hairline between rows. */
@Composable
fun MlDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(Ml.colors.line))
}
