/*
 * Renders the Feed settings section as a stack of cards built from one SettingsState snapshot.
 * Every button hands its action to a callback from the caller. FeedSection sets the card order:
 * the phone card chosen by PhoneFeedAdvice, the optional notification-feed card, the
 * forwarding-address card when a tenant exists, staff phones, then sessions. Every destructive
 * button is disabled while s.busy is non-null, and busy equal to "pair-self" also swaps in a
 * "Connecting…" label. The notification feed starts only after the user agrees in a local
 * disclosure dialog.
 */
package com.torvavel.reporter.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.torvavel.reporter.NotificationFeedStatus
import com.torvavel.reporter.net.JsonDevice
import com.torvavel.reporter.net.JsonSession
import com.torvavel.reporter.ui.NotificationFeedDisclosureDialog
import com.torvavel.reporter.ui.NotificationFeedUi
import com.torvavel.reporter.ui.SmsAccess
import com.torvavel.reporter.ui.SmsAccessPrompt
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.components.MlButtonKind
import com.torvavel.reporter.ui.components.MlCard
import com.torvavel.reporter.ui.components.MlEmptyState
import com.torvavel.reporter.ui.components.MlSectionHeader
import com.torvavel.reporter.ui.notificationFeedStatusLine
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType

// The feed section: this phone, the forwarded-email address, the
// staff phones, and the signed-in devices. Every control that closes
// something carries a stable tag.

@Composable
internal fun FeedSection(
    s: SettingsState,
    advice: PhoneFeedAdvice,
    sms: SmsAccess,
    onConnectThisPhone: () -> Unit,
    onRescan: () -> Unit,
    onCopy: (String) -> Unit,
    onAskToDisconnect: () -> Unit,
    onPairingCode: () -> Unit,
    onAskToRevokeDevice: (JsonDevice) -> Unit,
    onAskToRevokeSession: (JsonSession) -> Unit,
    ui: NotificationFeedUi? = null,
) {
    // The palette is read once here and shared by every card drawn directly in this function.
    val p = Ml.colors
    MlSectionHeader("Feed")

    ThisPhoneCard(s, advice, sms, onConnectThisPhone, onRescan, onAskToDisconnect)
    // A null ui, which is the default, leaves the notification-feed card out entirely. A non-null
    // one is passed on unchanged.
    ui?.let { NotificationFeedCard(s, it) }

    // Copied into a local so the null check smart-casts it and it stays non-null inside the card
    // and inside the onCopy lambda.
    val tenant = s.tenant
    if (tenant != null) {
        MlCard {
            Text(
                "Forward your bank's emails",
                fontSize = MlType.t1,
                fontWeight = FontWeight.W600,
                color = p.fg,
            )
            Text(
                "Send your bank's credit alerts here and they confirm orders the same way.",
                fontSize = MlType.t_1,
                color = p.muted,
            )
            Text(
                tenant.ingestAddress,
                fontSize = MlType.t0,
                color = p.fg,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(top = MlSpace.s2),
            )
            // Copies the same ingestAddress that is shown just above, as it stands when the card
            // is composed.
            MlButton(
                "Copy address",
                kind = MlButtonKind.SECONDARY,
                onClick = { onCopy(tenant.ingestAddress) },
            )
            // Only whether gmailVerification is null matters here. Non-null gives the confirmed
            // text in the ok colour, and null gives the waiting text in the warn colour.
            Text(
                if (tenant.gmailVerification != null) "Gmail forwarding is confirmed."
                else "Waiting for Gmail to confirm forwarding.",
                fontSize = MlType.t_1,
                color = if (tenant.gmailVerification != null) p.ok else p.warn,
                modifier = Modifier.padding(top = MlSpace.s2),
            )
            // A non-null accountLast4 picks the bound sentence. For example, an accountLast4 of
            // "0421" gives "…account ending 0421."
            Text(
                if (tenant.accountLast4 != null) {
                    "Bound to your ${tenant.bank} account ending ${tenant.accountLast4}."
                } else {
                    "Not bound to an account yet. The first verified credit binds it."
                },
                fontSize = MlType.t_1,
                color = p.muted,
            )
        }
    }

    // The staff phones card is drawn whether or not a tenant exists.
    StaffPhonesCard(s, onPairingCode, onAskToRevokeDevice)

    // Every session signed in to this account; the current one cannot be signed out here.
    MlCard {
        Text(
            "Signed-in devices",
            fontSize = MlType.t1,
            fontWeight = FontWeight.W600,
            color = p.fg,
        )
        Text(
            "Phones and browsers signed in to your account. Revoking one takes effect immediately.",
            fontSize = MlType.t_1,
            color = p.muted,
        )
        // An empty session list shows the empty state instead of any rows.
        if (s.sessions.isEmpty()) {
            MlEmptyState("Only this device is signed in.")
        } else {
            for (sess in s.sessions) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = MlSpace.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name column and the button box each take weight 1f, so the row splits in
                    // half. The current session has no box, so its column takes the whole row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(sess.deviceName, fontSize = MlType.t0, color = p.fg)
                        if (sess.current) {
                            Text("This device", fontSize = MlType.t_1, color = p.ok)
                        }
                    }
                    // The current session gets no sign-out button, so this list never passes it to
                    // onAskToRevokeSession.
                    if (!sess.current) {
                        Box(modifier = Modifier.weight(1f)) {
                            // The tag is built from the session id, so each row's button can be
                            // found on its own. Two sessions with the same id would share a tag.
                            MlButton(
                                "Sign out",
                                kind = MlButtonKind.DESTRUCTIVE,
                                enabled = s.busy == null,
                                onClick = { onAskToRevokeSession(sess) },
                                modifier = Modifier.testTag("revoke-session-${sess.id}"),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NotificationFeedCard(s: SettingsState, ui: NotificationFeedUi) {
    // Same palette lookup as in FeedSection, since p is not in scope here.
    val p = Ml.colors
    // Whether the disclosure dialog is showing.
    var disclosing by remember { mutableStateOf(false) }

    MlCard {
        Text(
            "Confirm payments from this phone",
            fontSize = MlType.t1,
            fontWeight = FontWeight.W600,
            color = p.fg,
        )
        Text(
            "Reads your messages app's notifications to find your bank's " +
                "credit alerts, so orders confirm and you hear when a " +
                "payment lands.",
            fontSize = MlType.t_1,
            color = p.muted,
        )
        Text(
            notificationFeedStatusLine(ui.status),
            fontSize = MlType.t_1,
            color = when (ui.status) {
                // On uses the ok colour and OnButHidden uses warn. Every other status falls to
                // muted.
                NotificationFeedStatus.On -> p.ok
                NotificationFeedStatus.OnButHidden -> p.warn
                else -> p.muted
            },
            modifier = Modifier
                .padding(top = MlSpace.s2)
                .testTag("notification-feed-status"),
        )

        // The button shown depends on the status. Turning on only opens the disclosure dialog, and
        // nothing starts until the user agrees there.
        when (ui.status) {
            // Off and Reconnect both start the feed through the disclosure.
            NotificationFeedStatus.Off,
            NotificationFeedStatus.Reconnect,
            -> MlButton(
                if (s.busy == "pair-self") "Connecting…" else "Turn on",
                onClick = { disclosing = true },
                enabled = s.busy == null,
                modifier = Modifier.testTag("notification-feed-turn-on"),
            )

            // NeedsAccess offers both the settings shortcut and turn-off. The settings button is
            // not gated by s.busy.
            NotificationFeedStatus.NeedsAccess -> {
                MlButton(
                    "Open Android settings",
                    onClick = ui.onOpenAccess,
                    modifier = Modifier.testTag("notification-feed-open-access"),
                )
                TurnOffNotificationFeed(s, ui)
            }

            // Both running states offer only turn-off, through the same helper as NeedsAccess.
            NotificationFeedStatus.On,
            NotificationFeedStatus.OnButHidden,
            -> TurnOffNotificationFeed(s, ui)
        }
    }

    // The dialog is drawn after the card, not inside it. Both exits clear the flag, and agreeing
    // clears it before ui.onAgree runs. The flag is remembered state, so it resets when this card
    // leaves composition.
    if (disclosing) {
        NotificationFeedDisclosureDialog(
            onAgree = {
                disclosing = false
                ui.onAgree()
            },
            onDismiss = { disclosing = false },
        )
    }
}

/**
 * Shared by the NeedsAccess and running branches, so the button keeps the tag
 * "notification-feed-turn-off" in every status that offers it.
 */
@Composable
private fun TurnOffNotificationFeed(s: SettingsState, ui: NotificationFeedUi) {
    MlButton(
        "Turn off",
        kind = MlButtonKind.DESTRUCTIVE,
        enabled = s.busy == null,
        onClick = ui.onTurnOff,
        modifier = Modifier.testTag("notification-feed-turn-off"),
    )
}

/**
 * The card content follows the PhoneFeedAdvice subtype. sms is used only by the AskForPermission
 * branch, which hands it to SmsAccessPrompt.
 */
@Composable
private fun ThisPhoneCard(
    s: SettingsState,
    advice: PhoneFeedAdvice,
    sms: SmsAccess,
    onConnectThisPhone: () -> Unit,
    onRescan: () -> Unit,
    onAskToDisconnect: () -> Unit,
) {
    val p = Ml.colors
    MlCard {
        Text("This phone", fontSize = MlType.t1, fontWeight = FontWeight.W600, color = p.fg)

        when (advice) {
            is PhoneFeedAdvice.AskForPermission -> SmsAccessPrompt(sms)

            is PhoneFeedAdvice.OfferToConnect -> {
                MlBanner(
                    BannerKind.INFO,
                    "Connect this phone and its bank texts start confirming your orders.",
                )
                // The "Connecting…" label shows only while busy is "pair-self". The button is
                // disabled at that moment too, because busy is non-null.
                MlButton(
                    if (s.busy == "pair-self") "Connecting…" else "Connect this phone",
                    onClick = onConnectThisPhone,
                    enabled = s.busy == null,
                    modifier = Modifier.testTag("feed-connect-phone"),
                )
            }

            is PhoneFeedAdvice.Working -> {
                // The suffix is empty when either the tenant or its name is null. A name of "Shop"
                // gives " for Shop".
                val name = s.tenant?.name
                val suffix = if (name != null) " for $name" else ""
                MlBanner(
                    BannerKind.SUCCESS,
                    "This phone is sending your bank's payment texts$suffix.",
                )
                // Rescan is not gated by s.busy, so it stays pressable during other operations.
                MlButton(
                    "Scan the last 24 hours",
                    kind = MlButtonKind.SECONDARY,
                    onClick = onRescan,
                    modifier = Modifier.testTag("feed-rescan"),
                )
                Disconnect(s, onAskToDisconnect)
            }

            is PhoneFeedAdvice.Stuck -> {
                // "s" is added unless queued is exactly 1, so 1 gives "1 payment" while 0 and 3
                // give "0 payments" and "3 payments".
                MlBanner(
                    BannerKind.ATTENTION,
                    "${advice.queued} payment${if (advice.queued != 1) "s" else ""} " +
                        "have not reached the server. Check your connection, then scan again.",
                )
                MlButton(
                    "Scan the last 24 hours",
                    kind = MlButtonKind.SECONDARY,
                    onClick = onRescan,
                    modifier = Modifier.testTag("feed-rescan"),
                )
                Disconnect(s, onAskToDisconnect)
            }
        }
    }
}

/**
 * Lists the active staff devices with a revoke button on each, then the pairing-code banner and
 * the button that asks for a code.
 */
@Composable
private fun StaffPhonesCard(
    s: SettingsState,
    onPairingCode: () -> Unit,
    onAskToRevokeDevice: (JsonDevice) -> Unit,
) {
    val p = Ml.colors
    MlCard {
        Text("Staff phones", fontSize = MlType.t1, fontWeight = FontWeight.W600, color = p.fg)
        Text(
            "Phones that send your bank's texts and see nothing else.",
            fontSize = MlType.t_1,
            color = p.muted,
        )

        // Devices with a revokedAt value are hidden. If every device is revoked, the empty state
        // shows instead of rows.
        val devices = s.devices.filter { it.revokedAt == null }
        if (devices.isEmpty()) {
            MlEmptyState("No staff phones connected.")
        } else {
            for (d in devices) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = MlSpace.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name and the button box each take half the row, so long names wrap
                    // rather than push the button off.
                    Text(d.name, fontSize = MlType.t0, color = p.fg, modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.weight(1f)) {
                        MlButton(
                            "Revoke",
                            kind = MlButtonKind.DESTRUCTIVE,
                            enabled = s.busy == null,
                            onClick = { onAskToRevokeDevice(d) },
                            modifier = Modifier.testTag("revoke-device-${d.id}"),
                        )
                    }
                }
            }
        }

        // The banner shows whenever a pairing code is present. The ten-minute wording is fixed
        // text and is not derived from the code.
        s.pairingCode?.let {
            MlBanner(BannerKind.SUCCESS, "Type ${it.code} into the other phone. It is good for ten minutes.")
        }
        // This button is not gated by s.busy, so it can be pressed again while a code is already
        // showing.
        MlButton("Get a pairing code", kind = MlButtonKind.SECONDARY, onClick = onPairingCode)
    }
}

/**
 * Shared by the Working and Stuck branches, so both get the same "feed-disconnect" tag and the
 * same note under the button.
 */
@Composable
private fun Disconnect(s: SettingsState, onAskToDisconnect: () -> Unit) {
    MlButton(
        "Disconnect this phone",
        kind = MlButtonKind.DESTRUCTIVE,
        enabled = s.busy == null,
        onClick = onAskToDisconnect,
        modifier = Modifier.testTag("feed-disconnect"),
    )
    // The colour is read directly from Ml.colors because no palette local exists in this function.
    Text(
        "You stay signed in. Your bank's emails, if you forward them, keep confirming orders.",
        fontSize = MlType.t_1,
        color = Ml.colors.muted,
    )
}
