/*
 * Draws the settings screen's sections as Compose functions that read a SettingsState and report
 * every change upward as a whole new SettingsPatch through onEdit, never changing settings
 * themselves. The four bounded numbers take a separate path: rememberBoundedFieldEdits keeps their
 * raw text, parses it with numberField and passes only numbers that parse to onEdit. The resulting
 * BoundedFieldEdits must be passed to both BehaviourSection and WebhooksSection, because both Save
 * buttons are gated by behaviourSaveable over the same parsed fields. Minting secrets or keys,
 * sign-out, deletion and resends are only requested through callbacks, so the caller decides what
 * happens next.
 */
package com.torvavel.reporter.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType

import com.torvavel.reporter.net.SettingsPatch
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.components.MlButtonKind
import com.torvavel.reporter.ui.components.MlCard
import com.torvavel.reporter.ui.components.MlCheckbox
import com.torvavel.reporter.ui.components.MlEmptyState
import com.torvavel.reporter.ui.components.MlSectionHeader
import com.torvavel.reporter.ui.components.MlTextField
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType

/** The four bounded fields, in the order they are shown. */
internal val BOUNDED_FIELDS: List<BoundedField> = listOf(
    BoundedField("discount_band_paise", "Discount band (paise)", "How far below your list price we may go to make an amount unique.", "settings-discount"),
    BoundedField("reserve_seconds", "Reservation (seconds)", "How long a customer has to pay before that amount is offered again.", "settings-reserve"),
    BoundedField("hold_seconds", "Hold (seconds)", "A slow payment still finds its order inside this window.", "settings-hold"),
    BoundedField("rest_seconds", "Rest (seconds)", "How long before the same amount may be used again.", "settings-rest"),
)

/** The late-payment choice. */
internal val LATE_POLICIES: List<Pair<String, String>> = listOf(
    "park" to "Park it for me to place",
    "confirm" to "Confirm it anyway",
)

/** The four ways to sell. */
internal val SELL_MODES: List<Pair<String, String>> = listOf(
    "offline" to "In person or over chat",
    "website" to "On my website",
    "android" to "In my Android app",
    "ios" to "In my iPhone app",
)

/** Parse one typed number, validating against the given bounds. */
internal fun numberField(key: String, raw: String, bounds: Map<String, List<Long>>): NumberField {
    // Non-digits are dropped rather than rejected, so "12a3" becomes "123" and "-5" becomes "5";
    // the cleaned text is what the field then shows.
    val text = raw.filter { it.isDigit() }
    // An empty string, or digits too long to fit in a Long, gives null here.
    val value = text.toLongOrNull()
    // Range checking runs only for a parsed number, so a missing number always reports "Enter a
    // whole number." and never a range message.
    val error = when {
        value == null -> "Enter a whole number."
        else -> boundsError(key, value, bounds)
    }
    // The text is kept even when value is null, so a cleared field stays empty on screen instead
    // of snapping back.
    return NumberField(text, value, error)
}

/** The saved value a bounded field edits. */
internal fun SettingsPatch.bounded(key: String): Long = when (key) {
    "discount_band_paise" -> discountBandPaise
    "reserve_seconds" -> reserveSeconds
    "hold_seconds" -> holdSeconds
    "rest_seconds" -> restSeconds
    else -> 0
}

/** A copy of the saved values with one bounded field replaced. */
internal fun SettingsPatch.withBounded(key: String, value: Long): SettingsPatch = when (key) {
    "discount_band_paise" -> copy(discountBandPaise = value)
    "reserve_seconds" -> copy(reserveSeconds = value)
    "hold_seconds" -> copy(holdSeconds = value)
    "rest_seconds" -> copy(restSeconds = value)
    else -> this
}

/** Save is allowed only when every field parses, none is out of range and the payee is set. */
internal fun behaviourSaveable(patch: SettingsPatch, typed: List<NumberField>): Boolean =
    typed.size == BOUNDED_FIELDS.size &&
        typed.all { it.error == null && it.value != null } &&
        patch.payeeVpa.isNotBlank() && patch.payeeName.isNotBlank()

/** One editor over the bounded fields, seeded and refreshed from the saved settings. */
@Composable
internal fun rememberBoundedFieldEdits(
    s: SettingsState,
    onEdit: (SettingsPatch) -> Unit,
): BoundedFieldEdits {
    // The four bounded fields are edited as raw strings so a half-typed
    // number is representable. They reset whenever the saved value changes.
    val boundedTexts = BOUNDED_FIELDS.map { field ->
        val saved = s.settings.bounded(field.key)
        // Keyed on the saved value: when an edit changes the saved number, the text is rebuilt
        // from it, so typing "0500" saves 500 and the field then shows "500". BOUNDED_FIELDS has a
        // fixed length, so each remember keeps its place across recompositions.
        remember(saved) { mutableStateOf(saved.toString()) }
    }
    // Parsed again on every recomposition from the current text, so errors always match what is on
    // screen.
    val boundedFields = BOUNDED_FIELDS.mapIndexed { i, field ->
        numberField(field.key, boundedTexts[i].value, s.bounds)
    }
    // One action validates a field and, if it parses, hands the updated
    // settings to onEdit.
    val editBounded: (Int, String) -> Unit = { i, raw ->
        val key = BOUNDED_FIELDS[i].key
        val parsed = numberField(key, raw, s.bounds)
        boundedTexts[i].value = parsed.text
        parsed.value?.let { value -> onEdit(s.settings.withBounded(key, value)) }
    }
    // The onType action is what writes the raw text; callers must route typing through it, or the
    // text and the saved settings drift apart.
    return BoundedFieldEdits(boundedFields, editBounded)
}

/** The payment-behaviour editor: payee, bounded numbers, late policy and the email receipt. */
@Composable
internal fun BehaviourSection(
    s: SettingsState,
    edits: BoundedFieldEdits,
    onEdit: (SettingsPatch) -> Unit,
    onSave: () -> Unit,
) {
    val colors = Ml.colors

    // Every section opens with its own header and then a card.
    MlSectionHeader("Payments behaviour")

    MlCard {
        // Server-side errors from s are shown above the form; WebhooksSection repeats the same
        // list because both sections save one patch.
        s.errors.forEach { MlBanner(BannerKind.DANGER, it) }

        // Each keystroke sends a full copy of the settings with only the VPA replaced, so the
        // other unsaved edits in s.settings are carried along.
        MlTextField(
            label = "Payee VPA",
            value = s.settings.payeeVpa,
            onValueChange = { onEdit(s.settings.copy(payeeVpa = it)) },
            supportingText = "The UPI id money lands in.",
            required = true,
            modifier = Modifier.testTag("settings-vpa"),
        )
        // Like the VPA, this must be non-blank before Save is enabled.
        MlTextField(
            label = "Payee name",
            value = s.settings.payeeName,
            onValueChange = { onEdit(s.settings.copy(payeeName = it)) },
            required = true,
            modifier = Modifier.testTag("settings-payee"),
        )

        // edits.fields is indexed in step with BOUNDED_FIELDS, which holds only when edits came
        // from rememberBoundedFieldEdits.
        BOUNDED_FIELDS.forEachIndexed { i, field ->
            val f = edits.fields[i]
            // An out-of-range number that still parses is passed to onEdit anyway; only errorText
            // and the disabled Save mark it.
            MlTextField(
                label = field.label,
                value = f.text,
                onValueChange = { edits.onType(i, it) },
                supportingText = field.hint,
                errorText = f.error,
                required = false,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.testTag(field.tag),
            )
        }

        Text(
            text = "A payment that arrives late",
            color = colors.fg,
            fontSize = MlType.t0,
            fontWeight = FontWeight.W600,
            modifier = Modifier.padding(top = MlSpace.s3),
        )
        // A row is selected only on an exact key match, so an unknown latePolicy leaves both rows
        // unselected.
        LATE_POLICIES.forEach { (key, label) ->
            ChoiceRow(
                text = label,
                selected = s.settings.latePolicy == key,
                onClick = { onEdit(s.settings.copy(latePolicy = key)) },
            )
        }

        // The flag is stored as an integer; checked only when it is exactly 1, and toggling writes
        // 1 or 0.
        MlCheckbox(
            label = "Email me when a payment is confirmed",
            checked = s.settings.notifyEmail == 1,
            onCheckedChange = { onEdit(s.settings.copy(notifyEmail = if (it) 1 else 0)) },
        )

        // Enabled only when all four numbers parse without error and both payee fields are filled
        // in.
        MlButton(
            text = "Save",
            enabled = behaviourSaveable(s.settings, edits.fields),
            onClick = onSave,
            modifier = Modifier.testTag("settings-save"),
        )
    }
}

/** The webhook editor, the signing secret lifecycle and the delivery recovery list. */
@Composable
internal fun WebhooksSection(
    s: SettingsState,
    edits: BoundedFieldEdits,
    onEdit: (SettingsPatch) -> Unit,
    onSave: () -> Unit,
    onAskToMint: (Mint) -> Unit,
    onReplay: (String) -> Unit,
) {
    val colors = Ml.colors

    MlSectionHeader("Webhooks")

    MlCard {
        // The same error list as in BehaviourSection, so a failed save shows its errors in both
        // cards.
        s.errors.forEach { MlBanner(BannerKind.DANGER, it) }

        // A blank or whitespace-only entry is stored as null, so clearing the field unsets the URL
        // instead of saving an empty string.
        MlTextField(
            label = "Webhook URL",
            value = s.settings.webhookUrl.orEmpty(),
            onValueChange = { onEdit(s.settings.copy(webhookUrl = it.ifBlank { null })) },
            supportingText = "We POST a signed event here when a payment is confirmed. HTTPS only.",
            modifier = Modifier.testTag("settings-webhook"),
        )
        // Same blank-to-null rule as the webhook URL.
        MlTextField(
            label = "Send customers here after paying",
            value = s.settings.successRedirectUrl.orEmpty(),
            onValueChange = { onEdit(s.settings.copy(successRedirectUrl = it.ifBlank { null })) },
            supportingText = "Optional.",
            modifier = Modifier.testTag("settings-redirect"),
        )

        // This Save sends the whole patch, so it is gated by the behaviour rules even though no
        // behaviour fields appear in this card.
        val behaviourValid = behaviourSaveable(s.settings, edits.fields)
        // The banner covers only number problems; a blank payee VPA or name also disables Save
        // below without showing it.
        if (edits.fields.size != BOUNDED_FIELDS.size || edits.fields.any { it.error != null }) {
            MlBanner(BannerKind.ATTENTION, "Fix the numbers under Payments behaviour first. These are saved together.")
        }
        MlButton(
            text = "Save",
            enabled = behaviourValid,
            onClick = onSave,
            modifier = Modifier.testTag("settings-webhook-save"),
        )

        // The message and the button below both depend on hasWebhookSecret, so they always
        // describe the same state.
        Text(
            text = if (s.hasWebhookSecret) "A signing secret exists. Making a new one stops the old one working."
            else "No signing secret yet.",
            color = colors.muted,
            fontSize = MlType.t_1,
            modifier = Modifier.padding(top = MlSpace.s3),
        )
        // Styled as destructive only when a secret already exists, since a new one then replaces
        // it; disabled while any busy action runs.
        MlButton(
            text = if (s.hasWebhookSecret) "Make a new signing secret" else "Make a signing secret",
            kind = if (s.hasWebhookSecret) MlButtonKind.DESTRUCTIVE else MlButtonKind.SECONDARY,
            enabled = s.busy == null,
            onClick = { onAskToMint(Mint.WEBHOOK_SECRET) },
            modifier = Modifier.testTag("settings-webhook-secret"),
        )
    }

    // Deliveries still waiting, each with a manual resend.
    MlCard {
        Text("Waiting to be delivered", color = colors.fg, fontSize = MlType.t1, fontWeight = FontWeight.W600)
        // With no pending deliveries, an empty state stands in for the list.
        if (s.deliveries.isEmpty()) {
            MlEmptyState("Nothing is waiting. Every event has been handed over.")
        } else {
            // Each delivery gets its own row and a replay button tagged with its id.
            s.deliveries.forEach { d ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = MlSpace.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text column and the button box each take weight 1f, so they split the
                    // row width evenly.
                    Column(Modifier.weight(1f)) {
                        Text(d.event, color = colors.fg, fontSize = MlType.t0)
                        // A blocked delivery shows the refusal in the danger color instead of its
                        // state and attempt count, e.g. "attempt 2 of 5".
                        Text(
                            text = if (d.blocked) "We would not call that address"
                            else "${d.state} · attempt ${d.attempts} of ${d.maxAttempts}",
                            color = if (d.blocked) colors.danger else colors.muted,
                            fontSize = MlType.t_1,
                        )
                    }
                    Box(Modifier.weight(1f)) {
                        // Shown for every pending delivery, blocked ones included, and not
                        // disabled while busy.
                        MlButton(
                            text = "Send again",
                            kind = MlButtonKind.SECONDARY,
                            onClick = { onReplay(d.id) },
                            modifier = Modifier.testTag("replay-${d.id}"),
                        )
                    }
                }
            }
        }
    }
}

/** The API-key rotation row. */
@Composable
internal fun KeysSection(
    s: SettingsState,
    onAskToMint: (Mint) -> Unit,
) {
    val colors = Ml.colors

    MlSectionHeader("Keys")

    MlCard {
        Text(
            text = "Your API key signs requests from your own systems. Rotating it means the old key stops working immediately.",
            color = colors.muted,
            fontSize = MlType.t_1,
        )
        // Like the secret button, disabled while any busy action is in progress.
        MlButton(
            text = "Rotate my API key",
            kind = MlButtonKind.DESTRUCTIVE,
            enabled = s.busy == null,
            onClick = { onAskToMint(Mint.API_KEY) },
            modifier = Modifier.testTag("settings-rotate-key"),
        )
    }
}

/** The sell-mode choice. It only decides which screen comes first. */
@Composable
internal fun SellModeSection(
    current: String,
    onChange: (String) -> Unit,
) {
    val colors = Ml.colors

    MlSectionHeader("How you sell")

    MlCard {
        Text(
            text = "This only decides which screen you land on first.",
            color = colors.muted,
            fontSize = MlType.t_1,
        )
        // The current mode is matched by key; an unrecognised value leaves every row unselected.
        SELL_MODES.forEach { (key, label) ->
            ChoiceRow(text = label, selected = current == key, onClick = { onChange(key) })
        }
    }
}

/** The signed-in account, with sign-out and, when offered, account deletion. */
@Composable
internal fun AccountSection(
    email: String?,
    onAskToSignOut: () -> Unit,
    onAskToDeleteAccount: (() -> Unit)? = null,
) {
    val colors = Ml.colors

    MlSectionHeader("Account")

    MlCard {
        // A null email falls back to the generic "Signed in" label.
        Text(email ?: "Signed in", color = colors.fg, fontSize = MlType.t0)
        MlButton(
            text = "Sign out",
            kind = MlButtonKind.DESTRUCTIVE,
            onClick = onAskToSignOut,
            modifier = Modifier.testTag("settings-signout"),
        )
        // Deletion is offered only when an email is known and the caller passed a handler; the
        // default of null hides it.
        if (email != null && onAskToDeleteAccount != null) {
            MlButton(
                text = "Delete account",
                kind = MlButtonKind.DESTRUCTIVE,
                onClick = onAskToDeleteAccount,
                modifier = Modifier.padding(top = MlSpace.s2).testTag("settings-delete-account"),
            )
        }
    }
}

/** One selectable radio row; the whole row takes the tap. */
@Composable
private fun ChoiceRow(text: String, selected: Boolean, onClick: () -> Unit) {
    val colors = Ml.colors
    // The whole row is one selectable with the radio role, so any tap on it counts and
    // accessibility services see a single radio item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(vertical = MlSpace.s1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null onClick the radio button is not clickable on its own, so each tap is handled
        // once, by the row.
        RadioButton(
            selected = selected,
            onClick = null, // The row owns the tap.
            colors = RadioButtonDefaults.colors(selectedColor = colors.primary, unselectedColor = colors.line),
        )
        // The label is spaced from the radio button by a start padding instead of a spacer.
        Text(
            text = text,
            color = colors.fg,
            fontSize = MlType.t0,
            modifier = Modifier.padding(start = MlSpace.s2),
        )
    }
}
