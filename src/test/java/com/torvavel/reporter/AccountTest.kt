/*
 * Drives the app through sign-in, account creation, staff-phone pairing, sign-out, account
 * deletion and session loss on Robolectric, against the test server that Harness provides. It then
 * checks the stored credentials. Each test starts from Harness.setUp and launches the activity
 * itself through Harness.launch, closing it with use. The last two tests call session rules and
 * AppApi directly, without any screen.
 */
package com.torvavel.reporter

import android.Manifest
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torvavel.reporter.Harness.see
import com.torvavel.reporter.Harness.seeTag
import com.torvavel.reporter.Harness.tap
import com.torvavel.reporter.Harness.tapTag
import com.torvavel.reporter.Harness.type
import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.session.AuthState
import com.torvavel.reporter.session.SessionHolder
import com.torvavel.reporter.session.authStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The doors in and out, from MainActivity. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * An empty rule starts no activity, so each test chooses when, and at which route, to launch.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Read through a getter so each use sees the context Harness holds at that moment.
     */
    private val context get() = Harness.context

    @Before fun setUp() = Harness.setUp()

    /**
     * The code comes from the test server's record for this address, so the code field must appear
     * before the code is typed.
     */
    private fun signInOnScreen(email: String) {
        rule.type("signin-email", email)
        rule.tap("Email me a code")
        rule.seeTag("signin-code")
        rule.type("signin-code", Harness.server.lastCode(email)!!)
        rule.tap("Sign in")
    }

    @Test
    fun signInWithACodeThenAskForNotificationsOnce() {
        val email = Harness.freshEmail()
        // The use block closes the launched activity at its end, so a later launch starts fresh.
        Harness.launch().use {
            signInOnScreen(email)
            // A new account has no business yet.
            rule.seeTag("screen-start")
            assertEquals(email, TokenStore(context).signedInEmail())
            rule.seeTag("notification-permission-dialog")
            rule.tapTag("notification-permission-dismiss")
            // An empty match proves the dialog closed, and everAsked below proves the answer was
            // kept.
            assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasTestTag("notification-permission-dialog")).fetchSemanticsNodes().isEmpty())
            assertTrue(NotificationPrompt(context).everAsked())
        }
    }

    @Test
    fun signInSaysWhatWentWrongAndStays() {
        val root = System.getProperty(Config.API_ROOT_PROPERTY)
        // Nothing listens on port 1 on loopback, so the request fails to connect and the screen
        // shows the network message.
        System.setProperty(Config.API_ROOT_PROPERTY, "http://127.0.0.1:1")
        try {
            Harness.launch().use {
                rule.type("signin-email", Harness.freshEmail())
                rule.tap("Email me a code")
                rule.see("Couldn't reach the server. Check your connection and try again.")
            }
        } finally {
            // Restored in finally so that a failed check does not leave later launches pointed at
            // the dead address.
            System.setProperty(Config.API_ROOT_PROPERTY, root)
        }
        Harness.launch().use {
            rule.type("signin-email", "not-an-address")
            rule.tap("Email me a code")
            rule.see("That does not look like an email address.")

            val email = Harness.freshEmail()
            rule.type("signin-email", email)
            rule.tap("Email me a code")
            rule.seeTag("signin-code")
            val right = Harness.server.lastCode(email)!!
            // Picks a six-digit code that cannot be the right one: if the server chose 111111, the
            // test types 222222.
            rule.type("signin-code", if (right == "111111") "222222" else "111111")
            rule.tap("Sign in")
            rule.see("That code is not right. Check the email and try again.")
            rule.seeTag("signin-code")
        }
    }

    @Test
    fun createTheBusinessOnTheStartScreen() {
        // An account without a business, so the app opens on the start screen.
        Harness.signIn(business = null)
        Harness.launch().use {
            rule.seeTag("screen-start")
            rule.type("start-name", "Meena Tea Stall")
            rule.type("start-vpa", "meena@okhdfcbank")
            rule.type("start-payee", "Meena K")
            rule.tap("Create my account")
            rule.seeTag("start-created")
            rule.tap("Continue")
            rule.seeTag("screen-home")
        }
    }

    @Test
    fun aStaffPhonePairsWithACodeFromTheOwner() {
        val session = Harness.signIn()
        // Asks the server for a pairing code as the owner, and the cast fails the test if the call
        // did not succeed.
        val code = runBlocking { (Harness.appApi { session }.pairingCode() as ApiResult.Ok).value.code }
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        // Drops the owner's session so the launch lands at the sign-in door with its staff-phone
        // option.
        TokenStore(context).clearSession()
        Harness.launch().use {
            rule.tap("Connect a staff phone instead")
            rule.seeTag("screen-reporter-only")
            // Uses the same trick as for sign-in codes, so a wrong code is shown to be refused
            // before the right one is typed.
            rule.type("reporter-code", if (code == "123456") "654321" else "123456")
            rule.tap("Connect this phone")
            rule.see("That code did not work. Generate a new one and try again.")
            rule.type("reporter-code", code)
            rule.tap("Connect this phone")
            rule.see("Reporting for Asha Stores")
            rule.seeTag("screen-signin")
        }
        // The paired tenant's name stays in the token store after the activity closes.
        assertEquals("Asha Stores", TokenStore(context).tenantName())
    }

    @Test
    fun signOutReturnsToTheDoorAndAPairedPhoneSaysSo() {
        val session = Harness.signIn()
        Harness.pairPhone(session)
        Harness.launch("settings").use {
            rule.seeTag("screen-settings")
            rule.tapTag("settings-signout")
            rule.tapTag("confirm")
            rule.seeTag("screen-signin")
            // Signing out ends only the session, and the phone paired above still shows its
            // reporter header.
            rule.seeTag("reporter-header")
        }
        assertNull(TokenStore(context).sessionToken())
    }

    @Test
    fun deleteTheAccountWithItsEmail() {
        val email = Harness.freshEmail()
        Harness.signIn(email)
        Harness.launch("settings").use {
            rule.seeTag("screen-settings")
            rule.tapTag("settings-delete-account")
            // Until the typed address is the account's, nothing can be sent.
            rule.type("delete-account-confirm-email", "someone.else@shop.example")
            rule.onNodeWithTag("delete-account-submit").assertIsNotEnabled()
            rule.type("delete-account-confirm-email", email)
            rule.tapTag("delete-account-submit")
            rule.see("Your account has been deleted.")
            rule.seeTag("screen-signin")
        }
        assertNull(TokenStore(context).sessionToken())
    }

    @Test
    fun aRefusedSessionSignsOutAndAWipeIsToldOnce() {
        val session = Harness.signIn()
        runBlocking {
            val api = Harness.appApi { session }
            val me = (api.sessions() as ApiResult.Ok).value.sessions.single { it.current }
            // Revokes the very session the test holds, so the app's next call with it is refused.
            api.revokeSession(me.id)
        }
        // The refusal at launch is enough to land on sign-in and drop the stored token.
        Harness.launch().use { rule.seeTag("screen-signin") }
        assertNull(TokenStore(context).sessionToken())

        KeyStoreWipeNotice.record(context, "AEADBadTagException")
        // The recorded wipe shows a notice on the next launch, and the launch after that must not
        // show it again.
        Harness.launch().use { rule.seeTag("signin-wipe-notice") }
        Harness.launch().use {
            rule.seeTag("screen-signin")
            assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasTestTag("signin-wipe-notice")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun sessionRulesAtTheirEdges() {
        // An expiry one past now is live. An expiry equal to now is not, and a device token then
        // leaves the state reporter-only. Blank strings count as absent.
        assertEquals(AuthState.SIGNED_IN, authStateOf("t", 1001, null, 1000))
        assertEquals(AuthState.REPORTER_ONLY, authStateOf("t", 1000, "d", 1000))
        assertEquals(AuthState.SIGNED_OUT, authStateOf(" ", 5000, " ", 1000))

        var now = 1000L
        val store = TokenStore(context)
        val holder = SessionHolder(store, store, now = { now })
        holder.adopt("tok", "a@b.example", 1200)
        // Sliding to 1100 would shorten the 1200 expiry, so it is ignored, while sliding to 1500
        // extends it.
        holder.slideTo(1100)
        assertEquals(1200, store.sessionExpiresAt())
        holder.slideTo(1500)
        assertEquals(1500, store.sessionExpiresAt())
        // The newest expiry seen only moves forward.
        val seen = SessionExpiry.seen.value
        // A lower expiry leaves the value alone, while a higher one replaces it.
        SessionExpiry.observed(seen - 1)
        assertEquals(seen, SessionExpiry.seen.value)
        SessionExpiry.observed(seen + 1)
        assertEquals(seen + 1, SessionExpiry.seen.value)
        // At 1500 the session's expiry equals now, so no token is handed out and refresh settles
        // on signed out.
        now = 1500
        assertNull(holder.token())
        holder.refresh()
        assertEquals(AuthState.SIGNED_OUT, holder.state.value)

        // A store that cannot be opened reads as unavailable, never as empty.
        val broken = TokenStore(context) { UnavailablePrefs(IllegalStateException("device locked")) }
        assertTrue(broken.isUnavailable)
        // Reading a credential from it throws CredentialsUnavailableException instead of returning
        // null.
        assertTrue(runCatching { broken.deviceToken() }.exceptionOrNull() is CredentialsUnavailableException)
        assertTrue(SessionHolder(broken, broken).isUnavailable())
        assertEquals(AuthState.SIGNED_OUT, SessionHolder(broken, broken).state.value)
        // A broad security exception around a locked keystore is retried, never wiped.
        assertEquals(KeyStoreFailure.TRANSIENT, classifyKeyStoreFailure(java.security.GeneralSecurityException("open failed", IllegalStateException("device locked"))))
    }

    @Test
    fun appApiMapsEveryStatus() = runBlocking {
        // A transport that answers every post and send with the given status and body, so each
        // ApiResult mapping can be checked without a server.
        fun api(code: Int, reply: String) = com.torvavel.reporter.net.AppApi(
            object : HttpTransport {
                override fun post(url: String, headers: Map<String, String>, body: String) = HttpResponse(code, reply)
                override fun send(method: String, url: String, headers: Map<String, String>, body: String?) = HttpResponse(code, reply)
            },
            { "tok" },
        )
        // A 401 on redeem is a wrong code, so it is reported as Failed, not as a lost session.
        assertTrue(api(401, """{"error":"invalid_code","messages":["Wrong code."]}""").redeem("a@b.example", "1", "p") is ApiResult.Failed)
        assertEquals(ApiResult.Unauthorized, api(401, "{}").me())
        // The 409 no_tenant answer names the path that asked.
        assertEquals(ApiResult.NoTenant("/v1/app/tenant"), api(409, """{"error":"no_tenant"}""").summary())
        // An empty 429 body yields a 60-second wait.
        assertEquals(ApiResult.RateLimited(60), api(429, "").settings())
        val failed = api(500, "oops").orders(null, null) as ApiResult.Failed
        // A body that is not JSON falls back to one generic message.
        assertEquals(listOf("That did not work. Try again in a moment."), failed.messages)
        // A 401 on account deletion still reads as deleted.
        assertEquals(ApiResult.Ok(com.torvavel.reporter.net.DeleteAccountResponse(true)), api(401, "{}").deleteAccount("a@b.example"))
    }
}
