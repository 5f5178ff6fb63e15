package com.torvavel.reporter.session

import com.torvavel.reporter.AppSessionStore
import com.torvavel.reporter.Credentials
import com.torvavel.reporter.CredentialsUnavailableException
import com.torvavel.reporter.TokenStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The single owner of the session: who is signed in, and until when.
 * Everything that needs the bearer token or cares about sign-in state asks this.
 *
 * The state is not read once. It is published into a [StateFlow] that the UI observes,
 * and [refresh] is the only thing that moves it.
 *
 * The clock is injected ([now]) so the expiry check can be tested without waiting.
 */
class SessionHolder(
    private val store: AppSessionStore,
    private val credentials: Credentials,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    private val onSignedOut: () -> Unit = {},
) {
    // Seeded from the store at construction, so observers see a real state before any refresh.
    private val _state = MutableStateFlow(derive())

    /** What the UI observes. It changes only through [refresh], which [adopt], [slideTo]
     *  and [signOut] call for it. */
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * True when the store is a [TokenStore] that reports its storage as unavailable.
     */
    fun isUnavailable(): Boolean {
        // A store of any other type is never reported as unavailable.
        return (store as? TokenStore)?.isUnavailable == true
    }

    /** The identity to show on the signed-in screen. Null while signed out. */
    val email: String?
        get() = try {
            store.signedInEmail()
        } catch (_: CredentialsUnavailableException) {
            null
        }

    /**
     * The bearer token, or null.
     *
     * Null when there is no stored session, when it is blank, or when it has expired.
     * The expiry check is here and not left to the server.
     *
     * This is read fresh from the store on every call; hold it in a variable for the
     * length of one request, never for the length of the app.
     */
    fun token(): String? {
        return try {
            // Expiry is exclusive, as in authStateOf: with expiresAt 1000, a now() of 1000 already
            // yields null.
            if (now() >= store.sessionExpiresAt()) null
            else store.sessionToken()?.takeIf { it.isNotBlank() }
        } catch (_: CredentialsUnavailableException) {
            null
        }
    }

    /**
     * Record a completed sign-in, then re-read.
     *
     * Re-reading from the store rather than constructing the state here means there is
     * exactly one place that decides what "signed in" means.
     */
    fun adopt(token: String, email: String, expiresAt: Long) {
        // Saved before refresh(), so derive() reads the new session.
        store.saveSession(token, email, expiresAt)
        refresh()
    }

    /**
     * Extend an existing session.
     *
     * Only ever moves the expiry forward, and never mints from nothing: without a stored
     * session token nothing happens. An expiry that is not later than the stored one is
     * ignored.
     */
    fun slideTo(expiresAt: Long) {
        // A null or blank token returns here, leaving expiry and state untouched.
        store.sessionToken()
            ?.takeIf { it.isNotBlank() } ?: return
        // An equal expiry is ignored too: 1200 over a stored 1200 does nothing.
        if (expiresAt <= store.sessionExpiresAt()) return
        // Deliberately not through adopt(): that would re-assert a token already held.
        store.slideSession(expiresAt)
        refresh()
    }

    /**
     * Forget the session, notify [onSignedOut], then re-read.
     */
    fun signOut() {
        // Cleared first, so anything onSignedOut reads finds no session.
        store.clearSession()
        // Swallowed like every other store access.
        try {
            // Only CredentialsUnavailableException is caught; any other throw skips refresh().
            onSignedOut()
        } catch (_: CredentialsUnavailableException) {
        }
        refresh()
    }

    /** Re-derive the state from the store. */
    fun refresh() {
        // StateFlow ignores equal values, so a refresh that changes nothing emits nothing.
        _state.value = derive()
    }

    // now() is sampled once per derivation and passed in.
    private fun derive(): AuthState =
        try {
            authStateOf(
                sessionToken = store.sessionToken(),
                sessionExpiresAt = store.sessionExpiresAt(),
                deviceToken = credentials.deviceToken(),
                nowSeconds = now(),
            )
        } catch (_: CredentialsUnavailableException) {
            // An unreadable store is reported as signed out.
            AuthState.SIGNED_OUT
        }
}
