package com.torvavel.reporter

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.content.Intent
import android.provider.Telephony
import android.view.View
import androidx.work.WorkManager
import com.android.internal.telephony.GsmAlphabet
import com.torvavel.reporter.net.JsonOrder
import java.io.ByteArrayOutputStream
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.AppApi
import com.torvavel.stubs.AccountServer
import com.torvavel.stubs.FakeAndroidKeyStore
import com.torvavel.stubs.SmsInbox
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * What every run shares: the stand-in server (one per JVM, the API root setting pointed at it),
 * the key store, the SMS inbox and a synchronous WorkManager.
 */
object Harness {
    val server: AccountServer by lazy {
        AccountServer.start().also { System.setProperty(Config.API_ROOT_PROPERTY, it.url) }
    }
    private val emails = AtomicInteger()

    val context: Context get() = ApplicationProvider.getApplicationContext<Application>()

    fun setUp() {
        server
        FakeAndroidKeyStore.install()
        synchronized(SmsInbox.ROWS) { SmsInbox.ROWS.clear() }
        Robolectric.setupContentProvider(SmsInbox::class.java, "sms")
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    fun freshEmail() = "owner${emails.incrementAndGet()}.${System.nanoTime() % 100000}@shop.example"

    fun appApi(token: () -> String?) = AppApi(UrlConnectionTransport(), token, Config.APP_BASE_URL)

    /** Signs an account in through the app's own API and keeps the session in the phone's store. */
    fun signIn(email: String = freshEmail(), business: String? = "Asha Stores"): String = runBlocking {
        val open = appApi { null }
        open.requestSignIn(email)
        val redeemed = (open.redeem(email, server.lastCode(email)!!, "Test phone") as ApiResult.Ok).value
        TokenStore(context).saveSession(redeemed.sessionToken, email, redeemed.expiresAt)
        if (business != null) {
            appApi { redeemed.sessionToken }.createTenant(business, "asha@hdfcbank", "Asha Rao")
        }
        redeemed.sessionToken
    }

    /** Pairs this phone with a code the account issues, as a staff phone would, and keeps the token. */
    fun pairPhone(sessionToken: String): String = runBlocking {
        val code = (appApi { sessionToken }.pairingCode() as ApiResult.Ok).value.code
        val ok = ApiClient(UrlConnectionTransport()).pair(code, "Counter phone") as PairOutcome.Ok
        TokenStore(context).save(ok.deviceToken, ok.tenantName)
        ok.deviceToken
    }

    /** An open order for [rupees], made through a one-off link. */
    fun openOrder(sessionToken: String, rupees: String, orderId: String? = null): JsonOrder = runBlocking {
        (appApi { sessionToken }.createOneOff(rupees, "Tea", orderId, null) as ApiResult.Ok).value.order
    }

    /** Reports [sms] from the paired phone [deviceToken] straight to the server, as Delivery does. */
    fun report(deviceToken: String, sms: String): ReportResult =
        (ApiClient(UrlConnectionTransport()).report(deviceToken, listOf(OutboxEntry(1, "VM-HDFCBK", sms, 0))) as ReportOutcome.Ok)
            .response.results.single()

    /** What the customer pays for [order]: the list price less its discount. */
    fun payable(order: JsonOrder) = order.listPaise - (order.discountPaise ?: 0)

    /** The SMS_RECEIVED broadcast for one message, as the radio delivers it (GSM 7-bit PDU). */
    fun smsIntent(sender: String, body: String): Intent {
        val address = GsmAlphabet.stringToGsm7BitPacked(sender)
        val text = GsmAlphabet.stringToGsm7BitPacked(body)
        val pdu = ByteArrayOutputStream().apply {
            write(0x00) // no service centre
            write(0x04) // SMS-DELIVER
            write((sender.length * 7 + 3) / 4) // address length in semi-octets
            write(0xD0) // alphanumeric sender
            write(address, 1, address.size - 1)
            write(0x00) // protocol
            write(0x00) // GSM 7-bit
            write(byteArrayOf(0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0x00)) // time stamp
            write(text)
        }.toByteArray()
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu))
            .putExtra("format", "3gpp")
    }

    /** Runs the queued report work now, as WorkManager would once the network is there. */
    fun runReportWork() {
        val wm = WorkManager.getInstance(context)
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        wm.getWorkInfosForUniqueWork("report").get().filter { !it.state.isFinished }.forEach { driver.setAllConstraintsMet(it.id) }
    }

    /** An HDFC credit alert for [paise], with its own reference number. */
    fun creditSms(paise: Long, rrn: String = (100000000000L + System.nanoTime() % 899999999999L).toString()) =
        "Rs.${paise / 100}.${"%02d".format(paise % 100)} credited to HDFC Bank A/c XX1234 on 17-12-26 from VPA " +
            "buyer@okaxis (UPI Ref No $rrn)"

    /** Opens the app as its launcher does, or as a tapped notification for [route] does. */
    fun launch(route: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("com.torvavel.reporter.ROUTE", route))

    /** Types into the text field inside the node tagged [tag]. */
    fun ComposeTestRule.type(tag: String, text: String) {
        val field = hasSetTextAction() and (hasTestTag(tag) or hasAnyAncestor(hasTestTag(tag)))
        wait(field)
        onNode(field).performScrollTo().performTextReplacement(text)
        waitForIdle()
    }

    /** Clicks the (first) node showing [text], scrolled into view. */
    fun ComposeTestRule.tap(text: String) = click(hasText(text) and hasClickAction())

    fun ComposeTestRule.tapTag(tag: String) = click(hasTestTag(tag))

    private fun ComposeTestRule.click(matcher: SemanticsMatcher) {
        wait(matcher)
        val node = onAllNodes(matcher).onFirst()
        // Dialogs do not scroll; everything else may need to come into view first.
        runCatching { node.performScrollTo() }
        node.performClick()
        waitForIdle()
    }

    /** Waits for [text] to show, as a person watching the screen would. */
    fun ComposeTestRule.see(text: String, substring: Boolean = false) = wait(hasText(text, substring = substring))

    fun ComposeTestRule.seeTag(tag: String) = wait(hasTestTag(tag))

    /** Waits for a node; when none comes, says what the screen showed instead. */
    fun ComposeTestRule.wait(matcher: SemanticsMatcher) {
        try {
            waitUntil(10_000) {
                onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() ||
                    onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("No ${matcher.description} on screen:\n" + show(this, "failure"), e)
        }
    }

    /** Every text on screen, one a line, and a PNG of every window under target/screenshots. */
    fun show(rule: ComposeTestRule, name: String): String {
        val texts = rule.onRoot(useUnmergedTree = true).printToString()
        val roots = windowRoots().filter { it.width > 0 && it.height > 0 }
        val first = roots.first()
        val bmp = Bitmap.createBitmap(first.width, first.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        for (root in roots) {
            val loc = IntArray(2).also { root.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(loc[0].toFloat(), loc[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        val out = File("target/screenshots/$name.png").absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
        return texts.lines().filter { "Text = '[" in it }.joinToString("\n") { it.substringAfter("Text = ").trim() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val instance = wmg.getMethod("getInstance").invoke(null)
        val field = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        return ArrayList(field.get(instance) as List<View>)
    }
}
