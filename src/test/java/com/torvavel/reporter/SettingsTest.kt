/*
 * Tests the settings screen through Compose UI tests on the activity that Harness.launch opens at
 * the "settings" route. Each UI test then reads back what the server kept through the app API,
 * under the same session. Harness's see, seeTag, tap, tapTag and type helpers act on the shared
 * compose rule. Each test starts from Harness.setUp() and signs in before launching, so the screen
 * has a session to act with. The last test calls the pure functions beneath the screen directly,
 * with no UI.
 */
package com.torvavel.reporter

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torvavel.reporter.Harness.see
import com.torvavel.reporter.Harness.seeTag
import com.torvavel.reporter.Harness.tap
import com.torvavel.reporter.Harness.tapTag
import com.torvavel.reporter.Harness.type
import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.SettingsPatch
import com.torvavel.reporter.ui.settings.BOUNDED_FIELDS
import com.torvavel.reporter.ui.settings.PhoneFeedAdvice
import com.torvavel.reporter.ui.settings.PhoneFeedState
import com.torvavel.reporter.ui.settings.STUCK_AFTER_MS
import com.torvavel.reporter.ui.settings.behaviourSaveable
import com.torvavel.reporter.ui.settings.boundsError
import com.torvavel.reporter.ui.settings.numberField
import com.torvavel.reporter.ui.settings.phoneFeedAdvice
import com.torvavel.reporter.ui.settings.smsAccessBlocked
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Settings against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    /**
     * An empty compose rule launches no activity itself. Each test opens one through
     * Harness.launch, and the rule finds nodes in whatever activity is then showing.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context get() = Harness.context

    @Before fun setUp() = Harness.setUp()

    /**
     * Reads the saved settings through the app API; runBlocking is needed because the API call
     * suspends. The cast fails the test unless the result is ApiResult.Ok.
     */
    private fun settings(session: String) = runBlocking { (Harness.appApi { session }.settings() as ApiResult.Ok).value.settings }

    @Test
    fun behaviourAndWebhooksAreEditedWithinBoundsAndSaved() {
        val session = Harness.signIn()
        Harness.launch("settings").use {
            rule.seeTag("settings-payee")
            rule.type("settings-payee", "Asha R")
            // 600 is above the discount field's upper bound, so the range message appears and Save
            // stays disabled until an in-range value (50) replaces it.
            rule.type("settings-discount", "600")
            rule.see("Must be between 0 and 500.")
            rule.onNodeWithTag("settings-save").assertIsNotEnabled()
            rule.type("settings-discount", "50")
            rule.onNodeWithTag("settings-save").assertIsEnabled()
            // This option is what later reads back as latePolicy "confirm".
            rule.tap("Confirm it anyway")
            // The e-mail switch is found as the toggleable node beside its label. The saved value
            // is checked as 0, so this one tap must leave it off.
            rule.onNode(isToggleable() and hasAnySibling(hasText("Email me when a payment is confirmed"))).performScrollTo().performClick()
            rule.type("settings-webhook", "http://hooks.example/in")
            rule.tapTag("settings-webhook-save")
            rule.see("The webhook address must start with https://.")
            rule.type("settings-webhook", "https://hooks.example/in")
            rule.type("settings-redirect", "https://shop.example/thanks")
            rule.tapTag("settings-save")
            rule.see("Saved.")
        }
        val saved = settings(session)
        // Every edit made above must have been saved. The discount typed as "50" comes back as 50
        // paise, unchanged.
        assertEquals("Asha R", saved.payeeName)
        assertEquals(50L, saved.discountBandPaise)
        assertEquals("confirm", saved.latePolicy)
        assertEquals("https://hooks.example/in", saved.webhookUrl)
        assertEquals("https://shop.example/thanks", saved.successRedirectUrl)
        assertEquals(0, saved.notifyEmail)
    }

    @Test
    fun secretsAreShownOnceAfterAsking() {
        Harness.signIn()
        Harness.launch("settings").use {
            // Rotating the key asks for confirmation first. The new key is then shown under the
            // shown-once-value tag and begins with tvk_.
            rule.tapTag("settings-rotate-key")
            rule.tapTag("confirm")
            rule.seeTag("shown-once-value")
            rule.see("tvk_", substring = true)
            rule.tap("Copy")
            // Copy must put that value on the system clipboard, read here through
            // ClipboardManager.
            val clip = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
            assertTrue(clip.startsWith("tvk_"))
            rule.tap("I have copied it")
            // After the value is acknowledged it must leave the screen. waitUntil polls for up to
            // 5 seconds until no node carries that tag.
            rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasTestTag("shown-once-value")).fetchSemanticsNodes().isEmpty() }

            // The webhook signing secret follows the same confirm, show and acknowledge path.
            // Afterwards the screen shows the note that a secret exists.
            rule.tapTag("settings-webhook-secret")
            rule.tapTag("confirm")
            rule.see("whsec_", substring = true)
            rule.tap("I have copied it")
            rule.see("A signing secret exists. Making a new one stops the old one working.")
        }
    }

    @Test
    fun aWaitingDeliveryIsSentAgain() {
        val session = Harness.signIn()
        val token = Harness.pairPhone(session)
        // A webhook URL is saved before the payment so that confirming it leaves a delivery to
        // replay. copy() keeps every other saved setting as it was.
        runBlocking { Harness.appApi { session }.saveSettings(settings(session).copy(webhookUrl = "https://hooks.example/in")) }
        val order = Harness.openOrder(session, "90")
        // The credit is for the order's payable amount and is reported with the paired device
        // token. single() below then requires exactly one delivery to exist.
        Harness.report(token, Harness.creditSms(Harness.payable(order)))
        val delivery = runBlocking { (Harness.appApi { session }.deliveries() as ApiResult.Ok).value.deliveries.single() }
        Harness.launch("settings").use {
            // Each delivery's replay button is tagged with that delivery's id.
            rule.tapTag("replay-${delivery.id}")
            rule.see("Sent again.")
        }
    }

    @Test
    fun phonesAreConnectedPairedAndRevoked() {
        val session = Harness.signIn()
        // Both SMS permissions are granted through Robolectric's shadow first, so connecting this
        // phone does not stop at a permission request.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        Harness.launch("settings").use {
            rule.tapTag("feed-connect-phone")
            rule.see("This phone is connected.")
            // Connecting from the screen must leave a device token stored on this phone.
            assertNotNull(TokenStore(context).deviceToken())

            rule.tap("Get a pairing code")
            rule.see("Type ", substring = true)
            // The unmerged tree is searched so the text node holding the banner is found on its
            // own. The first run of six digits in its text is taken as the pairing code.
            val banner = rule.onAllNodes(androidx.compose.ui.test.hasText("Type ", substring = true), useUnmergedTree = true)
                .fetchSemanticsNodes().single().config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()
            val code = Regex("\\d{6}").find(banner)!!.value
            // A second phone pairs with that code over the device API under the name "Till phone",
            // which is how it is picked out of the device list below.
            val staff = ApiClient(UrlConnectionTransport()).pair(code, "Till phone") as PairOutcome.Ok

            it.onActivity { a -> a.recreate() }
            val till = runBlocking { (Harness.appApi { session }.devices() as ApiResult.Ok).value.devices.single { d -> d.name == "Till phone" } }
            rule.tapTag("revoke-device-${till.id}")
            rule.tapTag("confirm")
            rule.see("That phone will stop reporting.")
            // Once revoked, the second phone's token must be refused. A report sent with it gives
            // ReportOutcome.Unauthorized.
            assertEquals(ReportOutcome.Unauthorized, ApiClient(UrlConnectionTransport()).report(staff.deviceToken, listOf(OutboxEntry(1, "VM-HDFCBK", Harness.creditSms(100), 0))))
        }
    }

    @Test
    fun anotherSessionIsSignedOut() {
        val email = Harness.freshEmail()
        // The first sign-in uses the default business argument, and the next two pass null. The
        // second is kept as `other`. clearSession drops the local session, so the third sign-in is
        // the session the screen acts with.
        Harness.signIn(email)
        val other = Harness.signIn(email, business = null)
        TokenStore(context).clearSession()
        Harness.signIn(email, business = null)
        // The other session's id is taken from its own session list, where it is the entry marked
        // current. That id forms the tag of its revoke button.
        val otherId = runBlocking { (Harness.appApi { other }.sessions() as ApiResult.Ok).value.sessions.single { it.current }.id }
        Harness.launch("settings").use {
            rule.tapTag("revoke-session-$otherId")
            rule.tapTag("confirm")
            rule.see("Signed out on that device.")
        }
        // After the revoke, any call made with that session token must give
        // ApiResult.Unauthorized.
        assertEquals(ApiResult.Unauthorized, runBlocking { Harness.appApi { other }.me() })
    }

    @Test
    fun sellModeIsSaved() {
        val session = Harness.signIn()
        Harness.launch("settings").use {
            // Choosing a sell mode saves at once, with no separate save button; me() must then
            // report "website".
            rule.tap("On my website")
            rule.see("Saved.")
        }
        assertEquals("website", runBlocking { (Harness.appApi { session }.me() as ApiResult.Ok).value.tenant!!.sellMode })
    }

    @Test
    fun rulesBeneathTheSettingsScreen() {
        // Bounds map a key to an inclusive [low, high] pair. 30 passes, 31 fails, and a key with
        // no entry in the map is not checked at all.
        val bounds = mapOf("hold_seconds" to listOf(0L, 30L))
        assertEquals(null, boundsError("hold_seconds", 30, bounds))
        assertEquals("Must be between 0 and 30.", boundsError("hold_seconds", 31, bounds))
        assertEquals(null, boundsError("rest_seconds", 99, bounds))
        // numberField keeps only the digits, so "-1,500" becomes "1500" instead of being refused.
        // Empty text gives the whole-number error.
        assertEquals("1500", numberField("hold_seconds", "-1,500", emptyMap()).text)
        assertEquals("Enter a whole number.", numberField("hold_seconds", "", emptyMap()).error)

        val patch = SettingsPatch("a@b", "A", 10, 60, 0, 0, "park")
        val fine = BOUNDED_FIELDS.map { numberField(it.key, "10", emptyMap()) }
        // Saving needs a non-blank payee name and a valid field for each BOUNDED_FIELDS entry. A
        // blank name or a missing last field makes it false.
        assertTrue(behaviourSaveable(patch, fine))
        assertFalse(behaviourSaveable(patch.copy(payeeName = " "), fine))
        assertFalse(behaviourSaveable(patch, fine.dropLast(1)))

        // With the first flag false the advice is AskForPermission. With only the first flag true
        // it is OfferToConnect. With both true and a last field of 0, a second argument of
        // STUCK_AFTER_MS - 1 gives Working, while STUCK_AFTER_MS gives Stuck carrying the fourth
        // field (2), so the cutoff is inclusive.
        assertEquals(PhoneFeedAdvice.AskForPermission, phoneFeedAdvice(PhoneFeedState(false, false, null, 3, null), 0))
        assertEquals(PhoneFeedAdvice.OfferToConnect, phoneFeedAdvice(PhoneFeedState(true, false, null, 0, null), 0))
        assertEquals(PhoneFeedAdvice.Working, phoneFeedAdvice(PhoneFeedState(true, true, null, 2, 0), STUCK_AFTER_MS - 1))
        assertEquals(PhoneFeedAdvice.Stuck(2), phoneFeedAdvice(PhoneFeedState(true, true, null, 2, 0), STUCK_AFTER_MS))

        // Access counts as blocked when it is not granted, the system will not ask again and the
        // app has asked before. Having never asked, or the system still being willing to ask,
        // means it is not blocked.
        assertTrue(smsAccessBlocked(granted = false, systemWillAskAgain = false, everAsked = true))
        assertFalse(smsAccessBlocked(granted = false, systemWillAskAgain = false, everAsked = false))
        assertFalse(smsAccessBlocked(granted = false, systemWillAskAgain = true, everAsked = true))
    }
}
