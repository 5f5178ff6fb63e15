package com.torvavel.reporter.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.torvavel.reporter.SmsPrompt
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.settings.smsAccessBlocked
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlShapes
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType

/**
 * The SMS permissions the app asks for ([SMS_PERMISSIONS]) and the prompt that
 * explains them in plain language before anything is requested.
 *
 * Two pieces:
 *  - [rememberSmsAccess] — the live permission state: whether it is granted, and
 *    the launcher that asks for it.
 *  - [SmsAccessPrompt] — the banner, button and disclosure dialog that ask for it.
 *
 * Requesting access is always a second, deliberate step after the disclosure.
 * If Android will no longer show its own prompt, the app says so and points at
 * the system settings instead.
 */
internal val SMS_PERMISSIONS = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)

/**
 * The live state of the SMS permission — whether it is granted, whether it may
 * still be requested at all, and the two things the app can do about that.
 */
internal class SmsAccess(
    /** The permission is granted. */
    val granted: Boolean,
    /**
     * It is not granted and the system will not show its prompt again (the user
     * refused and ticked "don't ask again"). The only way forward is the system
     * settings, which is what [openSystemSettings] opens.
     */
    val blocked: Boolean,
    /** Records the ask and shows the system permission prompt. */
    val ask: () -> Unit,
    /** Where to go instead when the system will no longer ask. */
    val openSystemSettings: () -> Unit,
)

/**
 * The SMS permission, made observable: its current state and the actions that
 * request it or open the system settings.
 *
 * A change of [key] re-reads the state. [onAsked] runs when the system permission
 * request returns, whatever its result.
 */
@Composable
internal fun rememberSmsAccess(key: Int, onAsked: () -> Unit): SmsAccess {
    val context = LocalContext.current
    val prompt = remember(context) { SmsPrompt(context) }

    fun isGranted(): Boolean =
        SMS_PERMISSIONS.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    val activity = remember(context) { context.findActivity() }

    fun shouldShowRationale(): Boolean = activity?.let { host ->
        SMS_PERMISSIONS.any { ActivityCompat.shouldShowRequestPermissionRationale(host, it) }
    } ?: false

    // Read the live OS state again whenever the key changes.
    val settledGranted = remember(key, context) { isGranted() }
    val canStillPrompt = remember(key, activity) { shouldShowRationale() }
    val everAsked = remember(key, prompt) { prompt.everAsked() }

    // The system prompt itself. Its result is ignored; the values above are
    // re-read when the caller changes the key.
    val requestPermissions = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { onAsked() }

    return SmsAccess(
        granted = settledGranted,
        blocked = smsAccessBlocked(
            granted = settledGranted,
            systemWillAskAgain = canStillPrompt,
            everAsked = everAsked,
        ),
        ask = remember(prompt, requestPermissions) {
            {
                prompt.record()
                requestPermissions.launch(SMS_PERMISSIONS)
            }
        },
        openSystemSettings = remember(context) { { openAppSettings(context) } },
    )
}

/**
 * The banner and button that ask for the permission.
 *
 * When Android will no longer show its own prompt, the app explains that and
 * offers to open the system app settings instead. Otherwise the disclosure is
 * shown first so the user knows what a grant is for, and the system prompt
 * follows once the user agrees.
 */
@Composable
internal fun SmsAccessPrompt(access: SmsAccess) {
    var showDisclosure by remember { mutableStateOf(false) }
    if (access.blocked) {
        MlBanner(
            BannerKind.ATTENTION,
            "Android will not ask again. Turn SMS access on for torvavel in your phone's app settings, then come back here.",
        )
        MlButton(
            text = "Open app settings",
            onClick = access.openSystemSettings,
            modifier = Modifier.testTag("feed-open-settings"),
        )
    } else {
        MlBanner(BannerKind.ATTENTION, "Allow SMS access so this phone can read your bank's payment texts.")
        val openDisclosure = remember { { showDisclosure = true } }
        MlButton(
            text = "Allow SMS access",
            onClick = openDisclosure,
            modifier = Modifier.testTag("feed-allow-sms"),
        )
    }
    if (showDisclosure) {
        val agree = remember(access) { { showDisclosure = false; access.ask() } }
        val dismiss = remember { { showDisclosure = false } }
        SmsDisclosureDialog(onAgree = agree, onDismiss = dismiss)
    }
}

/**
 * torvavel's own plain-language statement of what it does with SMS — shown
 * before the system's generic permission prompt: which alerts it reads, what it
 * sends, that everything else is discarded, and how to stop.
 */
@Composable
internal fun SmsDisclosureDialog(
    onAgree: () -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = Ml.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("sms-disclosure-dialog"),
        title = {
            Text(
                "SMS access for payment alerts",
                color = palette.fg,
                fontSize = MlType.t1,
                fontWeight = FontWeight.W600,
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(MlSpace.s3),
            ) {
                Text(
                    "torvavel reads only payment credit alerts from your bank, recognised by the bank's sender id and the alert format. When connecting, alerts from the last 24 hours are checked on the phone.",
                    color = palette.muted,
                    fontSize = MlType.t0,
                )
                Text(
                    "It sends the text of each matching bank credit alert, its sender id and the time it arrived, over HTTPS to payments.example, into your own torvavel account, to mark the matching order paid.",
                    color = palette.muted,
                    fontSize = MlType.t0,
                )
                Text(
                    "Every other message — one-time passwords, personal messages, debit and card alerts — is checked on the phone and discarded, never stored or sent.",
                    color = palette.muted,
                    fontSize = MlType.t0,
                )
                Text(
                    "You can disconnect this phone's feed in Settings at any time, and turn off SMS access in Android settings.",
                    color = palette.muted,
                    fontSize = MlType.t0,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = onAgree,
                modifier = Modifier.testTag("sms-disclosure-agree"),
            ) {
                Text("Agree and continue", color = palette.primary, fontWeight = FontWeight.W600)
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("sms-disclosure-dismiss"),
            ) {
                Text("Not now", color = palette.muted)
            }
        },
        shape = MlShapes.card,
        containerColor = palette.surface,
        titleContentColor = palette.fg,
        textContentColor = palette.fg,
    )
}

/** The activity that hosts this composition, if any — the anchor for the permission rationale. */
internal fun Context.findActivity(): Activity? {
    var context: Context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/**
 * Opens this app's own details page in the system settings — the one place the user
 * can grant SMS access once Android will no longer ask itself.
 */
private fun openAppSettings(context: Context) {
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
