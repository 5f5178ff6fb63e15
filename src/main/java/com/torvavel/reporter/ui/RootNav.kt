package com.torvavel.reporter.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.torvavel.reporter.session.AuthState
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.signin.ReporterOnlyScreen
import com.torvavel.reporter.ui.signin.SignInScreen
import com.torvavel.reporter.ui.signin.SignInStep
import com.torvavel.reporter.ui.signin.SignInViewModel
import com.torvavel.reporter.ui.signin.StartScreen
import com.torvavel.reporter.ui.signin.StartViewModel
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType
import kotlinx.coroutines.flow.first

// The root of the UI. A phone that isn't signed in gets the sign-in doors on
// their own surface, outside any nav graph; a signed-in one goes through [SignedIn].
@Composable
fun AppRoot(
    deps: AppDeps,
    /** A tapped notification's route, navigated to once the shell is up. */
    request: RouteRequest? = null,
) {
    // Collected here so RootNav takes a plain Int.
    RootNav(deps, UnplacedCount.value.collectAsState().value, request)
}

/**
 * Picks the surface for the current [AuthState]: the signed-in half, or one of
 * the two doors (sign-in and reporter-only).
 */
@Composable
fun RootNav(
    deps: AppDeps,
    unplacedCount: Int,
    request: RouteRequest? = null,
) {
    CredentialSync(deps.session)
    FeedBackfillSync(deps.context)

    val authState by deps.session.state.collectAsState()
    // Plain remember, not saved state: once this branch leaves composition, for example on
    // sign-in, the door starts again at SIGN_IN.
    var door by remember { mutableStateOf(Door.SIGN_IN) }

    // Raised once a session lands, to ask for notification access.
    var askNotifications by remember { mutableStateOf(false) }
    // The callback clears the flag, so the request is raised again only by the next sign-in or
    // pairing.
    NotificationPermissionGate(askNotifications) { askNotifications = false }

    when (authState) {
        AuthState.SIGNED_IN -> {
            SignedIn(deps, unplacedCount, request)
        }

        AuthState.SIGNED_OUT, AuthState.REPORTER_ONLY -> {
            OutsideSurface {
                when (door) {
                    Door.SIGN_IN -> {
                        val model: SignInViewModel = viewModel {
                            SignInViewModel(deps.api, deviceName(), createSavedStateHandle())
                        }
                        // Re-arm on re-entry so a finished sign-in is not left standing.
                        remember(model) {
                            // The view model outlives this branch leaving composition, so a
                            // finished sign-in would still be standing on return. Keying remember
                            // on the model runs this once each time the branch is entered.
                            if (model.done.value != null) model.reset()
                            true
                        }

                        // A phone that already reports says for whom.
                        if (authState == AuthState.REPORTER_ONLY) {
                            ReporterBanner(deps.credentials.tenantName())
                        }
                        SignInScreen(
                            model = model,
                            onSignedIn = { result ->
                                val email = (model.step.value as? SignInStep.Code)?.email ?: ""
                                deps.session.adopt(result.sessionToken, email, result.expiresAt)
                                askNotifications = true
                            },
                            onReporterOnly = { door = Door.REPORTER_ONLY },
                            unavailable = deps.session.isUnavailable(),
                        )
                    }

                    Door.REPORTER_ONLY -> {
                        ReporterOnlyScreen(
                            api = deps.pairApi,
                            deviceName = deviceName(),
                            onPaired = { token, tenant ->
                                deps.credentials.save(token, tenant)
                                deps.session.refresh()
                                door = Door.SIGN_IN
                                askNotifications = true
                            },
                            onBack = { door = Door.SIGN_IN },
                        )
                    }
                }
            }
        }
    }
}

/**
 * The signed-in half. [RootViewModel] loads the account, so a phone without a
 * tenant gets the start screen instead of the whole nav graph.
 */
@Composable
private fun SignedIn(
    deps: AppDeps,
    unplacedCount: Int,
    request: RouteRequest?,
) {
    val root: RootViewModel = viewModel { RootViewModel(deps.api, deps.session) }
    // Keyed on Unit, this loads once each time the signed-in half enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { root.load() }
    val account by root.account.collectAsState()

    when (val loaded = account) {
        is Loaded.Loading -> {
            OutsideSurface { Waiting() }
        }

        is Loaded.Problem -> {
            when {
                loaded.signedOut -> {
                    // A spinner, not the start screen. This surface only shows while the auth
                    // state reads SIGNED_IN.
                    OutsideSurface { Waiting() }
                }

                loaded.noTenant -> {
                    OutsideSurface { StartHost(deps, root) }
                }

                // Any other problem still opens the shell.
                else -> {
                    Shell(deps, unplacedCount, request)
                }
            }
        }

        is Loaded.Content -> {
            // A loaded account without a tenant goes to the start screen instead of the nav graph.
            if (loaded.value.hasTenant) Shell(deps, unplacedCount, request)
            else OutsideSurface { StartHost(deps, root) }
        }
    }
}

@Composable
private fun StartHost(
    deps: AppDeps,
    model: RootViewModel,
) {
    val start: StartViewModel = viewModel { StartViewModel(deps.api) }
    // Fresh on entry, so re-entering never shows last time's form.
    remember(start) {
        start.reset()
        true
    }

    val signedOut by start.signedOut.collectAsState()
    // Keyed on the flag, this runs when it turns true. Signing out changes the auth state, which
    // takes the UI out of the signed-in half.
    LaunchedEffect(signedOut) { if (signedOut) deps.session.signOut() }

    StartScreen(start, onCreated = { model.onTenantCreated() })
}

@Composable
private fun Shell(
    deps: AppDeps,
    unplacedCount: Int,
    request: RouteRequest?,
) {
    val nav = rememberNavController()

    // A tapped notification opens its route as a top-level move, but only for
    // routes listed in NOTIFIABLE.
    LaunchedEffect(request) {
        // The effect reruns only when the request changes, so the same request object is navigated
        // to at most once.
        val route = request?.route
        // A null request, a null route or an unlisted route leaves the shell at its start
        // destination.
        if (route != null && route in NOTIFIABLE) {
            // The graph is set when the shell's content is first laid out, which can come after
            // this effect starts (a recreated activity); navigating before then throws.
            nav.currentBackStackEntryFlow.first()
            nav.navigate(route) { topLevel() }
        }
    }

    AppShell(nav = nav, unplacedCount = unplacedCount) { padding ->
        AppNavGraph(nav, deps, padding)
    }
}

// Pads for the safe-drawing insets and consumes them, so nested content does not
// pad for them a second time.
@Composable
private fun OutsideSurface(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ml.colors.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .consumeWindowInsets(WindowInsets.safeDrawing),
    ) {
        content()
    }
}

@Composable
private fun Waiting() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Ml.colors.primary)
    }
}

// Header and note shown above sign-in on a phone that already reports payments.
@Composable
private fun ReporterBanner(tenantName: String?) {
    Column(
        modifier =
            Modifier.padding(
                horizontal = MlSpace.s4,
                vertical = MlSpace.s4,
            ),
    ) {
        Text(
            text = "Reporting for ${tenantName ?: "your business"}",
            modifier = Modifier.testTag("reporter-header"),
            color = Ml.colors.fg,
            fontSize = MlType.t2,
            fontWeight = FontWeight.W700,
        )
        MlBanner(
            kind = BannerKind.SUCCESS,
            text = "This phone is sending your bank's payment texts. Sign in below if you also want to see orders on it.",
        )
    }
}

/**
 * Falls back to a fixed name when the platform reports no model.
 */
private fun deviceName(): String = Build.MODEL ?: "Phone"
