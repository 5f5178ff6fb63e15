/*
 * Shows a confirmation form that allows account deletion only after the user retypes the account
 * email. The typed text lives in local saveable state and is compared against accountEmail on
 * every recomposition. That result enables the danger button, which passes the normalised text to
 * onDelete. The caller owns error and deleting; both flow back in to show a banner, relabel the
 * button and disable it while a request runs. A blank accountEmail replaces the whole form with a
 * warning and a lone Cancel button.
 */
package com.torvavel.reporter.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.components.MlButtonKind
import com.torvavel.reporter.ui.components.MlCard
import com.torvavel.reporter.ui.components.MlSectionHeader
import com.torvavel.reporter.ui.components.MlTextField
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType
import com.torvavel.reporter.ui.theme.MlScreenPadding

/**
 * The delete-account confirmation screen. The user must type the account email before the
 * delete button is enabled; Back and Cancel both call [onCancel].
 *
 * Typed-email match: the friction prevents an accidental destructive tap, not a determined one.
 * It is not authentication.
 */
@Composable
fun DeleteAccountScreen(
    accountEmail: String,
    error: String?,
    deleting: Boolean,
    onDelete: (typedEmail: String) -> Unit,
    onCancel: () -> Unit,
) {
    val colors = Ml.colors
    // rememberSaveable keeps the typed text across configuration changes and saved-state
    // restoration, and it starts empty, so the delete button starts disabled.
    var typedEmail by rememberSaveable { mutableStateOf("") }
    // Armed only when the typed email matches the account email, ignoring case and surrounding
    // whitespace, and no deletion is already running.
    val canDelete =
        typedEmail.isNotBlank() &&
            accountEmail.isNotBlank() &&
            typedEmail.trim().equals(accountEmail.trim(), ignoreCase = true) &&
            !deleting

    // Back means not now, the same as the Cancel button.
    BackHandler(onBack = onCancel)

    // imePadding is applied outside verticalScroll, so the scrollable area shrinks above the soft
    // keyboard and the field and buttons stay reachable on short screens.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(MlScreenPadding)
                .testTag("screen-delete-account"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MlSectionHeader("Delete account")
        MlCard {
            // This check runs before any input is composed, so with a blank account email the text
            // field and delete button are never shown and the delete-account-submit tag is absent.
            if (accountEmail.isBlank()) {
                // The confirmation has nothing to match against — fail closed rather than let an
                // empty field arm the destructive action through a blank == blank comparison.
                MlBanner(
                    kind = BannerKind.ATTENTION,
                    text = "Sign out and sign in again to delete your account.",
                    modifier =
                        Modifier
                            .padding(bottom = MlSpace.s3)
                            .testTag("delete-account-blank-email-warning"),
                )
                MlButton(
                    text = "Cancel",
                    onClick = onCancel,
                    kind = MlButtonKind.GHOST,
                    modifier = Modifier.testTag("delete-account-cancel"),
                )
            } else {
                Text(
                    text = "This will permanently delete your torvavel account and everything in it: orders, payment links, payment records, connected phones and API keys. This can't be undone.",
                    color = colors.fg,
                    fontSize = MlType.t1,
                    fontWeight = FontWeight.W600,
                    modifier = Modifier.padding(bottom = MlSpace.s3),
                )
                Text(
                    text = "To confirm, type your email address ($accountEmail):",
                    color = colors.muted,
                    fontSize = MlType.t0,
                    modifier = Modifier.padding(bottom = MlSpace.s2),
                )
                // The field stores the raw text untrimmed, and trimming happens only in the
                // comparison and on submit. The email keyboard type only changes the soft keyboard
                // layout and does not validate anything.
                MlTextField(
                    label = "Your email",
                    value = typedEmail,
                    onValueChange = { typedEmail = it },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.testTag("delete-account-confirm-email"),
                )

                // The caller owns the error text, and it shows only when non-blank, so an empty or
                // whitespace string hides the banner just as null does.
                if (!error.isNullOrBlank()) {
                    MlBanner(
                        kind = BannerKind.DANGER,
                        text = error,
                        modifier =
                            Modifier
                                .padding(vertical = MlSpace.s2)
                                .testTag("delete-account-error"),
                    )
                }

                // While deleting is true, the label changes and canDelete is false, so the button
                // is passed enabled = false until the caller clears deleting or the typed text
                // changes.
                MlButton(
                    text = if (deleting) "Deleting account\u2026" else "Delete my account",
                    // Sends the typed email trimmed and lower-cased, the same normalisation the
                    // match above ignores.
                    onClick = { onDelete(typedEmail.trim().lowercase()) },
                    kind = MlButtonKind.DANGER,
                    enabled = canDelete,
                    modifier =
                        Modifier
                            .padding(top = MlSpace.s4)
                            .testTag("delete-account-submit"),
                )

                // Cancelling deletes nothing.
                MlButton(
                    text = "Cancel",
                    onClick = onCancel,
                    kind = MlButtonKind.GHOST,
                    modifier = Modifier.testTag("delete-account-cancel"),
                )
            }
        }
    }
}
