/*
 * Collects a pairing code on a phone that will only forward payment texts, and trades it with the
 * backend for a device token and a tenant name. Three remembered values drive the screen: the
 * typed code, an error line and a pairing flag. The code field stays hidden until SMS access
 * reports granted. Tapping Connect runs connect(), which checks the code locally, calls api.pair
 * on the io dispatcher, then either passes the token and tenant name to onPaired or sets an error.
 * The system back button and the ghost button both call onBack.
 */
package com.torvavel.reporter.ui.signin

import androidx.activity.compose.BackHandler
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.torvavel.reporter.ApiClient
import com.torvavel.reporter.PairOutcome
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.components.MlButtonKind
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlTextField
import com.torvavel.reporter.ui.rememberSmsAccess
import com.torvavel.reporter.ui.SmsAccessPrompt
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The entry for a staff phone that only reads and forwards payment texts.
 * Asks for the six-digit pairing code shown on the signed-in phone, not an
 * account.
 */
@Composable
fun ReporterOnlyScreen(
    api: ApiClient,
    deviceName: String,
    onPaired: (deviceToken: String, tenantName: String) -> Unit,
    onBack: () -> Unit,
    io: CoroutineDispatcher = Dispatchers.IO,
) {
    val c = Ml.colors
    val scope = rememberCoroutineScope()

    // The field's onValueChange means this only ever holds digits, at most six. Error text shown
    // under the field is null when there is none. While pairing is true, the button is disabled
    // and shows its busy label.
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var pairing by remember { mutableStateOf(false) }

    // SMS access has to be granted before the code field is shown.
    var recomputeKey by remember { mutableIntStateOf(0) }
    // The callback bumps recomputeKey, so rememberSmsAccess gets a new key on the next
    // recomposition.
    val smsAccess = rememberSmsAccess(key = recomputeKey) { recomputeKey++ }

    // The system back button goes the same way as the "Back to sign in" button.
    BackHandler { onBack() }

    // A bad local check sets an error and returns before any network call. Otherwise the old error
    // is cleared and pairing is set before launching, so the button disables at once.
    fun connect() {
        if (!isSixDigits(code)) {
            error = "The code is six digits."
            return
        }
        error = null
        pairing = true
        scope.launch {
            // The io parameter defaults to Dispatchers.IO and can be swapped by the caller. Only
            // the pair call runs on it; the state writes below run back in the composition's
            // scope.
            val outcome = withContext(io) { api.pair(code, deviceName) }
            // This is reset before the outcome is handled, so the button comes back after a rate
            // limit or a failure.
            pairing = false
            when (outcome) {
                is PairOutcome.Ok -> onPaired(outcome.deviceToken, outcome.tenantName)
                // Say that the backend is rate limiting, rather than the same
                // line as a wrong code, so a staffer with the right code waits
                // instead of guessing.
                is PairOutcome.RateLimited ->
                    error = "Too many attempts. Wait a minute, then try the same code again."
                is PairOutcome.Failed ->
                    error = "That code did not work. Generate a new one and try again."
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = MlSpace.s4, vertical = MlSpace.s6)
            .testTag("screen-reporter-only"),
    ) {
        Text("Connect a staff phone", color = c.fg, fontSize = MlType.t3, fontWeight = FontWeight.W700)
        Text(
            "This phone will read your bank's payment texts and send them on. It will not show orders or settings.",
            color = c.muted,
            fontSize = MlType.t0,
            modifier = Modifier.padding(top = MlSpace.s2),
        )

        MlBanner(
            BannerKind.INFO,
            "On the phone you are signed in on, open Settings and tap \"Get a pairing code\". The code is good for ten minutes.",
        )

        // Until access is granted, only the prompt and the back button show, so connect() cannot
        // be reached.
        if (!smsAccess.granted) {
            SmsAccessPrompt(smsAccess)
        } else {
            MlTextField(
                label = "Pairing code",
                value = code,
                onValueChange = { code = it.filter(Char::isDigit).take(6); error = null },
                errorText = error,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.testTag("reporter-code"),
            )

            // Disabling while pairing stops a second pair call from starting while one is running.
            MlButton(
                text = if (pairing) "Connecting…" else "Connect this phone",
                onClick = ::connect,
                enabled = !pairing,
                modifier = Modifier.padding(top = MlSpace.s2),
            )
        }

        // This button sits outside the if/else, so it shows whether or not SMS access is granted.
        MlButton("Back to sign in", onClick = onBack, kind = MlButtonKind.GHOST)
    }
}
