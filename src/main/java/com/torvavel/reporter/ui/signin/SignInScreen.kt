/*
 * Renders a two-step sign-in flow, email entry and then code entry, driven by the step and done
 * state flows of SignInViewModel. Every text change and button press is forwarded to a model
 * method, and the model's next step value decides which form is drawn. A non-null done value is
 * passed once to onSignedIn. Up to three banners can stack above the form, and a separate button
 * below it goes straight to onReporterOnly without involving the model.
 */
package com.torvavel.reporter.ui.signin

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.torvavel.reporter.ui.signin.AccountDeletionNotice
import com.torvavel.reporter.KeyStoreWipeNotice
import com.torvavel.reporter.R
import com.torvavel.reporter.net.RedeemResponse
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.components.MlButtonKind
import com.torvavel.reporter.ui.components.MlTextField
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType

/**
 * When unavailable is true, only an attention banner is added. The email and code forms stay
 * enabled, so the caller decides whether to retry.
 */
@Composable
fun SignInScreen(
    model: SignInViewModel,
    onSignedIn: (RedeemResponse) -> Unit,
    onReporterOnly: () -> Unit,
    unavailable: Boolean = false,
) {
    val colors = Ml.colors
    // The context is read only so the wipe notice below can be consumed.
    val context = LocalContext.current
    // Both flows are collected as Compose state, so each new emission recomposes the screen. The
    // subtype of step alone selects the branch at the when below.
    val step by model.step.collectAsState()
    val done by model.done.collectAsState()

    // Hand off to the caller as soon as the code is redeemed.
    LaunchedEffect(done) {
        // The effect is keyed on done, so it reruns only when done changes to an unequal value. A
        // null value does nothing, and setting done to an equal response again does not call
        // onSignedIn a second time.
        done?.let(onSignedIn)
    }

    // Backing out of the code form returns to the email form instead of closing the app.
    // Only armed on the code step: on the email form system back behaves as it normally
    // does.
    val onCodeStep = step is SignInStep.Code
    // onCodeStep is recomputed on every recomposition, so the handler disarms itself as soon as
    // step leaves Code.
    BackHandler(enabled = onCodeStep) { model.back() }

    // Vertically scrollable: with the keyboard open and a banner above the form, the
    // inputs can otherwise be pushed off-screen.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = MlSpace.s4, vertical = MlSpace.s6)
            .testTag("screen-signin"),
    ) {
        // Brand lockup: the mark, then the wordmark.
        Row(
            horizontalArrangement = Arrangement.spacedBy(MlSpace.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mark has no content description because the wordmark beside it already carries
            // the name.
            Image(
                painter = painterResource(R.drawable.ic_brand_mark),
                contentDescription = null,
                modifier = Modifier.size(MlSpace.s6),
            )
            Text(
                "torvavel",
                color = colors.fg,
                fontSize = MlType.t4,
                fontWeight = FontWeight.W800,
            )
        }

        // The value line, leading the form.
        Text(
            "Money lands in your bank, not ours. Sign in to see which order each payment was for.",
            color = colors.muted,
            fontSize = MlType.t0,
            modifier = Modifier.padding(top = MlSpace.s2),
        )

        // One-time notice that this phone was signed out because stored credentials were
        // corrupted (see [KeyStoreWipeNotice]). Consumed once per composition.
        remember { KeyStoreWipeNotice.consume(context) }?.let { reason ->
            MlBanner(
                BannerKind.DANGER,
                "This phone was signed out because stored credentials were corrupted ($reason). Please sign in again.",
                modifier = Modifier
                    .padding(top = MlSpace.s3)
                    .testTag("signin-wipe-notice"),
            )
        }

        // Unlike the wipe notice, this banner is not consumed: it shows for as long as the caller
        // passes true.
        if (unavailable) {
            MlBanner(
                BannerKind.ATTENTION,
                "Credentials temporarily unavailable. Please try again in a moment.",
                modifier = Modifier
                    .padding(top = MlSpace.s3)
                    .testTag("signin-unavailable-notice"),
            )
        }

        // Notice when the account was deleted (see [AccountDeletionNotice]), shown as a
        // confirmation rather than a failure.
        AccountDeletionNotice.message.collectAsState().value?.let { notice ->
            MlBanner(
                BannerKind.SUCCESS,
                notice,
                modifier = Modifier
                    .padding(top = MlSpace.s3)
                    .testTag("signin-deletion-notice"),
            )
        }

        // Binding step to s is what allows the smart cast, since a delegated property like step
        // cannot be smart-cast directly.
        when (val s = step) {
            is SignInStep.Email -> {
                // The field displays s.value and sends each edit to model::onEmail. The typed text
                // therefore lives in the model's step state, not in local Compose state, and it
                // survives any recomposition that rebuilds this branch.
                MlTextField(
                    "Email",
                    s.value,
                    model::onEmail,
                    "We send a link and a six-digit code to this address.",
                    s.error,
                    true,
                    KeyboardOptions(keyboardType = KeyboardType.Email),
                    Modifier.testTag("signin-email"),
                )
                // The button is disabled while s.sending is true, so a second tap cannot start
                // another send while one is in flight. The label changes at the same time.
                MlButton(
                    if (s.sending) "Sending\u2026" else "Email me a code",
                    model::sendLink,
                    enabled = !s.sending,
                    modifier = Modifier.padding(top = MlSpace.s2),
                )
            }
            is SignInStep.Code -> {
                // The address is taken from the Code step itself, so it shows exactly what was
                // submitted on the email form.
                MlBanner(
                    BannerKind.INFO,
                    "Check ${s.email} for a six-digit code. It is good for fifteen minutes.",
                )
                // NumberPassword asks the keyboard for digit-only, password-style input, which
                // suits the six-digit code.
                MlTextField(
                    "Code",
                    s.value,
                    model::onCode,
                    null,
                    s.error,
                    true,
                    KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    Modifier.testTag("signin-code"),
                )
                // The same sending guard as the email button blocks a repeat submission while a
                // redeem is pending.
                MlButton(
                    if (s.sending) "Signing in\u2026" else "Sign in",
                    model::submitCode,
                    enabled = !s.sending,
                    modifier = Modifier.padding(top = MlSpace.s2),
                )
                // This button calls the same model.back() as the system back handler, so both ways
                // out of the code step take one path.
                MlButton("Use a different email", model::back, kind = MlButtonKind.GHOST)
            }
        }

        // A reporter-only phone does not need to sign in; offer that path as a separate,
        // secondary choice below the form.
        Column(
            modifier = Modifier.padding(top = MlSpace.s7),
        ) {
            Text(
                "Setting up a phone that only reads the bank's texts? It does not need to sign in.",
                color = colors.muted,
                fontSize = MlType.t_1,
            )
            // This choice is rendered under both steps and skips the model entirely, so it is
            // offered even while a send is in progress.
            MlButton("Connect a staff phone instead", onReporterOnly, kind = MlButtonKind.GHOST)
        }
    }
}
