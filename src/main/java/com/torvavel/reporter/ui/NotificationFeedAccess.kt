package com.torvavel.reporter.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.torvavel.reporter.NotificationFeed
import com.torvavel.reporter.NotificationFeedStatus
import com.torvavel.reporter.endNotificationFeed
import com.torvavel.reporter.notificationFeedStatus
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlShapes
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType

/** True when this app's listener is currently enabled in Settings. */
fun Context.notificationAccessGranted(): Boolean =
    NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)

/**
 * Open the system screen where the user enables this app to read bank-alert notifications.
 * On API 30+ the per-app `NOTIFICATION_LISTENER_DETAIL_SETTINGS` screen is tried first, then the
 * list of all listeners, so that one of them still opens if the other is missing.
 */
fun Context.openNotificationAccessSettings() {
    // Must match the listener's fully qualified class name, or the detail screen has no component
    // to show.
    val component = ComponentName(packageName, "com.torvavel.reporter.BankNotificationListener")
    val intents = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            add(
                Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                    .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", component.flattenToString()),
            )
        }
        add(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }
    for (intent in intents) {
        try {
            // NEW_TASK is needed because this Context may not be an Activity. The first screen
            // that starts ends the loop. If every intent fails, nothing opens and nothing is
            // thrown.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        } catch (_: ActivityNotFoundException) {
            // Try the next screen.
        } catch (_: SecurityException) {
            // Try the next screen.
        }
    }
}

/** The plain-language disclosure shown before the feed is read. */
val NOTIFICATION_DISCLOSURE = listOf(
    "Ledgerly will read the notifications from your messages app, on this phone, only to find your " +
        "bank's credit alerts.",
    "When it finds one, the text of that alert, its sender and the time it arrived are sent over HTTPS " +
        "to Ledgerly's servers, into your own Ledgerly account, to confirm the matching payment.",
    "Notifications from other apps are ignored. A message from your messages app that is not a bank " +
        "credit alert is dropped on this phone, and is not kept or sent.",
    "The text of a bank alert stays on this phone only until Ledgerly confirms it has received it. " +
        "After that the phone keeps only a short result line in the app's list of recent events, such " +
        "as the amount and the order it matched.",
    "You turn this on in Android settings next, and you can turn it off at any time, here or in " +
        "Android settings.",
)

/**
 * State and actions for the notification payment feed. Agreeing pairs this phone through [pairSelf],
 * records the agreement and saves the credentials, then asks for the post-notification permission
 * and finally opens the system notification-access screen if access is not yet granted.
 */
@Composable
fun rememberNotificationFeedUi(
    deps: AppDeps,
    pairSelf: ((String, String) -> Unit) -> Unit,
): NotificationFeedUi {
    val ctx = LocalContext.current
    // Remembered so recompositions reuse one NotificationFeed instead of building a new one each
    // time.
    val feed = remember { NotificationFeed(ctx) }

    // Bumped on every resume and every change, so the real system setting is read again.
    var resumeTick by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumeTick++ }
    // Re-read only when resumeTick changes. The user changes this setting in another screen, so it
    // is checked on every resume.
    val granted = remember(resumeTick) { ctx.notificationAccessGranted() }

    var step by remember { mutableStateOf(AfterAgree.NONE) }

    // The result callback runs whether the permission is granted or denied, so the flow always
    // moves on to the access screen.
    val postPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { step = AfterAgree.OPEN_ACCESS }

    // Keyed on step, so this runs once per change. Resetting step first means it opens settings
    // only once. Access is checked again because the user may have granted it already.
    LaunchedEffect(step) {
        if (step == AfterAgree.OPEN_ACCESS) {
            step = AfterAgree.NONE
            if (!ctx.notificationAccessGranted()) ctx.openNotificationAccessSettings()
        }
    }

    // Ask for the post-notification permission once after agreeing; its result moves on to the access screen.
    if (step == AfterAgree.ASK_POST_NOTIFICATIONS) {
        // Reset before launching, because this runs during composition. Otherwise the next
        // recomposition would launch the request a second time.
        step = AfterAgree.NONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            postPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Below API 33 there is no runtime post-notification permission, so go straight to the
            // access screen.
            step = AfterAgree.OPEN_ACCESS
        }
    }

    // Read on every composition: consent, pairing and liveness all live outside Compose state.
    val status = notificationFeedStatus(
        consented = feed.consented(),
        hasDeviceToken = runCatching { deps.credentials.deviceToken() }.getOrNull() != null,
        accessGranted = granted,
        hiddenMs = feed.hiddenMs(),
        okMs = feed.okMs(),
    )

    return NotificationFeedUi(
        status = status,
        onAgree = {
            pairSelf { token, tenant ->
                feed.agree()
                deps.credentials.save(token, tenant)
                // Bumped so access is read again now, not only on the next resume.
                resumeTick++
                step = AfterAgree.ASK_POST_NOTIFICATIONS
            }
        },
        onOpenAccess = { ctx.openNotificationAccessSettings() },
        onTurnOff = {
            val wasGranted = ctx.notificationAccessGranted()
            deps.credentials.endNotificationFeed(feed)
            resumeTick++
            // The system access can only be revoked by the user, so send them to that screen.
            if (wasGranted) ctx.openNotificationAccessSettings()
        },
    )
}

/** The plain-language read-and-send disclosure, shown before the listener can be switched on. */
@Composable
fun NotificationFeedDisclosureDialog(onAgree: () -> Unit, onDismiss: () -> Unit) {
    val colors = Ml.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onAgree, modifier = Modifier.testTag("notification-disclosure-agree")) {
                Text("Agree", color = colors.primary, fontWeight = FontWeight.W600)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("notification-disclosure-dismiss")) {
                Text("Not now", color = colors.muted)
            }
        },
        title = {
            Text(
                "Read bank alerts from your messages app",
                color = colors.fg,
                fontSize = MlType.t1,
                fontWeight = FontWeight.W600,
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(MlSpace.s3),
            ) {
                // Each entry is its own paragraph, spaced by s3. The column scrolls so long text
                // still fits on small screens.
                NOTIFICATION_DISCLOSURE.forEach { line ->
                    Text(line, color = colors.muted, fontSize = MlType.t0)
                }
            }
        },
        shape = MlShapes.card,
        containerColor = colors.surface,
        titleContentColor = colors.fg,
        textContentColor = colors.fg,
        modifier = Modifier.testTag("notification-disclosure-dialog"),
    )
}

/** Headline for the read-mode status line. */
fun notificationFeedStatusLine(status: NotificationFeedStatus): String = when (status) {
    NotificationFeedStatus.On ->
        "On. Bank credit alerts in your messages app confirm your orders."
    NotificationFeedStatus.OnButHidden ->
        "On, but your phone is hiding the text of text-message notifications from apps (an Android " +
            "privacy setting). Bank alerts cannot be read this way on this phone; use the email " +
            "forwarding option above."
    NotificationFeedStatus.NeedsAccess ->
        "Almost on. Allow notification access for Ledgerly in Android settings to finish."
    NotificationFeedStatus.Off -> "Off."
    NotificationFeedStatus.Reconnect ->
        "Off. This phone was disconnected from your account. Turn it on again to reconnect."
}
