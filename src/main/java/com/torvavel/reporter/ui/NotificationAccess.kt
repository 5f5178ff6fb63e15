package com.torvavel.reporter.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.torvavel.reporter.NotificationPrompt
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlShapes
import com.torvavel.reporter.ui.theme.MlType

/**
 * Prime the POST_NOTIFICATIONS (Android 13+) runtime grant once the user is signed in.
 *
 * Shows an in-app rationale dialog, then the system prompt. Either choice is recorded via
 * [NotificationPrompt], so once asked the user is not re-prompted unless Android still
 * allows a rationale. Pre-13 the grant is implicit, so the gate just reports dismissal.
 */
@Composable
fun NotificationPermissionGate(signedIn: Boolean, onDismissed: () -> Unit) {
    // Signed out, nothing renders and onDismissed is not called. Signed in below Android 13,
    // onDismissed runs during composition, so it runs again on every recomposition that takes this
    // branch.
    if (!signedIn || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        if (signedIn) onDismissed()
        return
    }
    val context = LocalContext.current
    // Read once per context, so a grant made elsewhere while this stays composed is not seen here.
    val granted = remember(context) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }
    if (granted) {
        onDismissed()
        return
    }
    val notes = remember(context) { NotificationPrompt(context) }
    val activity = remember(context) { context.findActivity() }
    // Android's "shouldShowRequestPermissionRationale" is true after a denial that can still
    // be re-prompted.
    val shouldShowRationale = remember(activity) {
        // With no Activity behind the context, the rationale counts as false, so the askedBefore
        // latch alone decides.
        activity != null &&
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.POST_NOTIFICATIONS,
            )
    }
    // Read once per NotificationPrompt instance, so recording below does not change this value
    // while it stays remembered.
    val askedBefore = remember(notes) { notes.everAsked() }
    // Already asked and Android offers no rationale -> don't ask again.
    if (!granted && !shouldShowRationale && askedBefore) {
        onDismissed()
        return
    }
    // The result is ignored. Grant and denial both end in onDismissed.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        onDismissed()
    }
    NotificationPermissionDialog(
        onAllow = {
            // Latch first, then fire the system dialog directly.
            notes.record()
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        },
        onDismiss = {
            notes.record()  // Dismiss still latches.
            onDismissed()
        },
    )
}

@Composable
fun NotificationPermissionDialog(onAllow: () -> Unit, onDismiss: () -> Unit) {
    val C = Ml.colors
    // Back presses and taps outside also go to onDismiss, so they latch the ask just like "Not
    // now".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Payment notifications", color = C.fg, fontSize = MlType.t1, fontWeight = FontWeight.W600) },
        text = {
            Text(
                "Allow notifications so you hear when a payment lands.",
                color = C.muted,
                fontSize = MlType.t0,
            )
        },
        confirmButton = {
            TextButton(onClick = onAllow, modifier = Modifier.testTag("notification-permission-allow")) {
                Text("Allow", color = C.primary, fontWeight = FontWeight.W600)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("notification-permission-dismiss")) {
                Text("Not now", color = C.muted)
            }
        },
        shape = MlShapes.card,
        containerColor = C.surface,
        titleContentColor = C.fg,
        textContentColor = C.muted,
        modifier = Modifier.testTag("notification-permission-dialog"),
    )
}
