/*
 * Renders the settings screen from a SettingsViewModel's state and sends each user action back to
 * that view model. It also keeps a little phone-local state: SMS access, a queued count and a last
 * contact time, all re-read whenever the phoneReadings counter is bumped. The route loads the view
 * model once and collects its flows. It then shows either the delete-account page in place of
 * everything, or a pull-to-refresh column of sections followed by toasts and confirmation dialogs
 * driven by fields on the loaded content. Callbacks that save or clear device credentials then
 * bump phoneReadings, so the feed advice is rebuilt from fresh status. wipeLocalState is the
 * teardown run after the server deletes the account.
 */
package com.torvavel.reporter.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.work.WorkManager
import com.torvavel.reporter.Credentials
import com.torvavel.reporter.EventLog
import com.torvavel.reporter.NotificationFeed
import com.torvavel.reporter.Outbox
import com.torvavel.reporter.session.SessionHolder
import com.torvavel.reporter.ui.AppDeps
import com.torvavel.reporter.ui.Loaded
import com.torvavel.reporter.ui.UnplacedCount
import com.torvavel.reporter.ui.rememberNotificationFeedUi
import com.torvavel.reporter.ui.rememberSmsAccess
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlCard
import com.torvavel.reporter.ui.components.MlConfirmDialog
import com.torvavel.reporter.ui.components.MlToastHost
import com.torvavel.reporter.ui.signin.AccountDeletionNotice
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlScreenPadding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Settings tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsRoute(deps: AppDeps) {
    // Captured once and reused for the clipboard, the status read, the feed scan and the local
    // wipe.
    val context = LocalContext.current
    // The fixed key returns the same instance from the current ViewModelStoreOwner on every
    // recomposition, so the factory only builds one when none exists yet under that key.
    val vm: SettingsViewModel =
        viewModel(
            key = "settings",
            factory = viewModelFactory { initializer { SettingsViewModel(deps.api) } },
        )
    // Keyed on Unit, so load runs once each time the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    val state by vm.state.collectAsState()

    // Bumped whenever the phone feed changes, so the panel re-reads its state.
    val phoneReadings = remember { mutableIntStateOf(0) }
    // Gets the current reading count and a callback that bumps it, and each bump restarts the
    // status effect below.
    val access = rememberSmsAccess(phoneReadings.intValue) { phoneReadings.intValue += 1 }
    // Pair this phone as a feed source, named after its model.
    val feedUi =
        rememberNotificationFeedUi(deps) { onToken ->
            vm.pairSelf(Build.MODEL ?: "Phone", onToken)
        }

    // Queued count and last contact time, re-read whenever phoneReadings bumps.
    val queued = remember { mutableIntStateOf(0) }
    // Stays null until refreshSettingsStatus fills it, and phoneFeedAdvice receives it as null
    // until then.
    val lastContactMillis = remember { mutableStateOf<Long?>(null) }
    // Keyed on the counter, so each bump (for example 0 to 1 after credentials are saved) cancels
    // any read still running and starts a new one.
    LaunchedEffect(phoneReadings.intValue) {
        // The status read runs on the IO dispatcher rather than on the thread that drives
        // composition.
        withContext(Dispatchers.IO) {
            refreshSettingsStatus(context, queued, lastContactMillis)
        }
    }

    val c = Ml.colors
    // Null while Loading or in Problem, so the refresh spinner, toast and dialogs further down
    // only appear once content exists.
    val content = state as? Loaded.Content
    val signingOut by vm.signingOut.collectAsState()
    val deletingAccount by vm.deletingAccount.collectAsState()
    val deleteError by vm.deleteError.collectAsState()
    val deleteInProgress by vm.deleteInProgress.collectAsState()

    // The delete-account page replaces the whole screen while it is open.
    if (deletingAccount) {
        DeleteAccountScreen(
            accountEmail = deps.session.email.orEmpty(),
            error = deleteError,
            deleting = deleteInProgress,
            onDelete = { confirmEmail ->
                vm.deleteAccount(confirmEmail) {
                    // The account is gone on the server: wipe local state
                    // and post the deletion notice.
                    wipeLocalState(context, deps.session, deps.credentials)
                    // Runs inside the success callback after the wipe, so the notice is posted
                    // only once local state is gone.
                    AccountDeletionNotice.post(
                        "Your account has been deleted.",
                    )
                }
            },
            onCancel = vm::cancelDeleteAccount,
        )
        // The early return means no scroll state, sections or dialogs are composed while the page
        // is open; cancelling drops deletingAccount and the full screen comes back on the next
        // recomposition.
        return
    }

    // A freshly shown secret scrolls the screen back to the top so it is in view.
    val scroll = rememberScrollState()
    // Keyed on the secret itself, so it reruns whenever a different secret appears; when the
    // secret goes back to null it reruns too, but the check skips the scroll.
    LaunchedEffect(content?.value?.secret) {
        if (content?.value?.secret != null) scroll.animateScrollTo(0)
    }

    // False in Loading and Problem, so the pull indicator only spins while loaded content is being
    // refreshed.
    val refreshing = content?.refreshing == true
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = vm::refresh,
        modifier = Modifier.fillMaxSize().testTag("screen-settings"),
    ) {
        // imePadding sits outside verticalScroll, so the keyboard shrinks the scrolling area; the
        // inner padding scrolls along with the content.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(scroll)
                    .padding(MlScreenPadding),
        ) {
            // Binding the state to s lets each branch smart-cast it to its Loaded subtype.
            when (val s = state) {
                is Loaded.Loading -> {
                    Box(
                        Modifier.fillMaxWidth().padding(MlSpace.s6),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = c.primary) }
                }

                is Loaded.Problem -> {
                    // A load failure shows only this banner, but the account section below is
                    // still drawn.
                    MlBanner(BannerKind.DANGER, s.message)
                }

                is Loaded.Content -> {
                    // A freshly minted secret is shown once, ahead of the
                    // other sections.
                    s.value.secret?.let { secret ->
                        MlCard { ShownOnceCard(secret, c, context, vm) }
                    }

                    // The phone feed; linking or rescanning bumps
                    // phoneReadings so the panel re-reads its state.
                    FeedSection(
                        s = s.value,
                        advice = phoneFeedAdvice(
                            PhoneFeedState(
                                access.granted,
                                deps.credentials.deviceToken() != null,
                                deps.credentials.tenantName(),
                                queued.intValue,
                                lastContactMillis.value,
                            ),
                            System.currentTimeMillis(),
                        ),
                        sms = access,
                        onConnectThisPhone = {
                            vm.pairSelf(Build.MODEL ?: "Phone") { token, tenant ->
                                deps.credentials.save(token, tenant)
                                // Saving the new token and then bumping makes the status effect
                                // rerun, and the next advice sees a non-null deviceToken.
                                phoneReadings.intValue += 1
                            }
                        },
                        onRescan = { vm.rescan({ scanFeedAndDeliver(context) }) { phoneReadings.intValue += 1 } },
                        onCopy = { context.copyToClipboard(it) },
                        onAskToDisconnect = vm::askToDisconnectFeed,
                        onPairingCode = vm::issuePairingCode,
                        onAskToRevokeDevice = vm::askToRevokeDevice,
                        onAskToRevokeSession = vm::askToRevokeSession,
                        ui = feedUi,
                    )

                    // One edits object is handed to both the behaviour and webhook sections, so
                    // their pending field edits share the same source.
                    val edits = rememberBoundedFieldEdits(s.value, vm::edit)
                    BehaviourSection(
                        s = s.value,
                        edits = edits,
                        onEdit = vm::edit,
                        onSave = vm::save,
                    )
                    WebhooksSection(
                        s = s.value,
                        edits = edits,
                        onEdit = vm::edit,
                        onSave = vm::save,
                        onAskToMint = vm::askToMint,
                        onReplay = vm::replay,
                    )
                    KeysSection(
                        s = s.value,
                        onAskToMint = vm::askToMint,
                    )
                    // A missing tenant or a null sellMode falls back to "offline".
                    SellModeSection(
                        current = s.value.tenant?.sellMode ?: "offline",
                        onChange = vm::setSellMode,
                    )
                }
            }

            // Sits outside the when, so signing out and account deletion stay reachable while
            // loading or after a load problem.
            AccountSection(
                email = deps.session.email,
                onAskToSignOut = vm::askToSignOut,
                onAskToDeleteAccount =
                    // No delete-account handler without a signed-in email.
                    if (deps.session.email != null) vm::askToDeleteAccount else null,
            )
        }

        // Each dialog below has its own condition, checked independently on the loaded content.
        content?.let { loaded ->
            MlToastHost(loaded.value.toast, vm::toastShown)

            loaded.value.revokingDevice?.let { device ->
                MlConfirmDialog(
                    title = "Stop ${device.name} reporting?",
                    body = "That phone stops sending your bank's texts straight away. It can be connected again with a new pairing code.",
                    confirmLabel = "Revoke",
                    onConfirm = { vm.revokeDevice(device.id) },
                    onDismiss = vm::cancelRevokeDevice,
                )
            }

            if (loaded.value.disconnectingFeed) {
                // On confirm, the stored credentials are cleared, then the bump re-reads status,
                // so the advice sees no device token.
                MlConfirmDialog(
                    title = "Stop this phone sending your bank's texts?",
                    body = "Payments stop confirming from this phone's SMS straight away. You stay signed in, and one tap connects it again.",
                    confirmLabel = "Disconnect",
                    onConfirm = {
                        // Clear the stored device token and re-read the panel.
                        vm.disconnectFeed { deps.credentials.clear(); phoneReadings.intValue += 1 }
                    },
                    onDismiss = vm::cancelDisconnectFeed,
                )
            }

            loaded.value.revokingSession?.let { session ->
                MlConfirmDialog(
                    title = "Sign ${session.deviceName} out?",
                    body = "That device is signed out of your account straight away and has to sign in again to see your orders.",
                    confirmLabel = "Sign out",
                    onConfirm = { vm.revokeSession(session.id) },
                    onDismiss = vm::cancelRevokeSession,
                )
            }

            // Rotating either credential breaks whatever uses the current
            // one, so both ask first.
            when (loaded.value.minting) {
                // minting has two Mint cases and null; each case confirms a different credential
                // and both dismiss through cancelMint.
                Mint.API_KEY ->
                    MlConfirmDialog(
                        title = "Rotate your API key?",
                        body = "The old key stops working immediately. Anything using it fails until you paste in the new one, and we show the new one once.",
                        confirmLabel = "Rotate it",
                        onConfirm = vm::rotateKey,
                        onDismiss = vm::cancelMint,
                    )

                // hasWebhookSecret picks the wording: replacing an existing secret warns about
                // signatures failing, while a first secret only warns that it is shown once.
                Mint.WEBHOOK_SECRET ->
                    MlConfirmDialog(
                        title = if (loaded.value.hasWebhookSecret) "Make a new signing secret?" else "Make a signing secret?",
                        body =
                            if (loaded.value.hasWebhookSecret) {
                                "Your current secret stops working immediately, and anything verifying signatures with it starts failing until you paste the new one in. We show the new one once."
                            } else {
                                "We show it once and cannot show it again, so have somewhere to paste it before you tap."
                            },
                        confirmLabel =
                            when {
                                // Example: with a secret already present the button reads "Make a
                                // new one" and the dialog is marked destructive; without one it
                                // reads "Make it" and is not marked destructive.
                                loaded.value.hasWebhookSecret -> "Make a new one"
                                else -> "Make it"
                            },
                        destructive = loaded.value.hasWebhookSecret,
                        onConfirm = vm::createWebhookSecret,
                        onDismiss = vm::cancelMint,
                    )

                null -> Unit
            }
        }

        // signingOut comes from its own flow, so this dialog can appear whatever the load state
        // is.
        if (signingOut) {
            // deviceToken is checked while composing, so the extra sentence follows whatever
            // credentials are stored at that moment.
            MlConfirmDialog(
                title = "Sign out?",
                // Signing out leaves a paired phone's feed running, so say so.
                body =
                    if (deps.credentials.deviceToken() != null) {
                        "You will need your email and a code to sign back in. This phone keeps sending your bank's texts either way."
                    } else {
                        "You will need your email and a code to sign back in."
                    },
                confirmLabel = "Sign out",
                onConfirm = { vm.signOut(deps.session::signOut) },
                onDismiss = vm::cancelSignOut,
            )
        }
    }
}

/**
 * The clip is labelled "torvavel" and holds plain text only.
 */
internal fun Context.copyToClipboard(value: String) {
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("torvavel", value))
}

/**
 * Clears everything this device holds for the signed-in account: the
 * session, the feed credentials, the notification feed link, the outbox,
 * the event log and any queued work.
 *
 * The session and credentials go first; every later step is best-effort,
 * so a failure in one does not stop the rest.
 */
internal fun wipeLocalState(
    context: Context,
    session: SessionHolder,
    credentials: Credentials,
) {
    // These first two calls are not guarded, so an exception here propagates and every later step
    // is skipped.
    session.signOut()
    credentials.clear()

    try {
        // Each empty catch swallows the failure, so the next step still runs.
        NotificationFeed(context).revoke()
    } catch (e: Exception) {
    }
    try {
        // close follows clear inside the same block, so the Outbox instance created here is also
        // closed afterwards.
        Outbox(context).also { it.clear(); it.close() }
    } catch (e: Exception) {
    }
    try {
        EventLog(context).clear()
    } catch (e: Exception) {
    }
    try {
        // cancelAllWork cancels every unfinished WorkManager request for the app, not only work
        // tied to this account.
        WorkManager.getInstance(context.applicationContext).cancelAllWork()
    } catch (e: Exception) {
    }

    // Reset after all guarded steps, so it runs even if every one of them failed.
    UnplacedCount.set(0)
}
