/*
 * Exercises the signed-in screens of MainActivity against the account server. Each UI test signs
 * in through Harness and creates orders and reported credits through the API. It then opens a
 * route and waits for what a user would see. Some tests change server data while a screen is open
 * and then refresh, tap or reopen to show the screen picking it up. rulesTheScreensRestOn calls
 * the pure mapping helpers and OrdersViewModel directly, with a scripted transport in place of the
 * server.
 */
package com.torvavel.reporter

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torvavel.reporter.Harness.see
import com.torvavel.reporter.Harness.seeTag
import com.torvavel.reporter.Harness.tap
import com.torvavel.reporter.Harness.tapTag
import com.torvavel.reporter.Harness.type
import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.JsonCredit
import com.torvavel.reporter.ui.Loaded
import com.torvavel.reporter.ui.components.PillTone
import com.torvavel.reporter.ui.components.orderPill
import com.torvavel.reporter.ui.links.duplicateResultFrom
import com.torvavel.reporter.ui.toLoaded
import com.torvavel.reporter.ui.unplaced.choicesFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import com.torvavel.reporter.net.AppApi
import com.torvavel.reporter.ui.orders.OrdersViewModel
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The signed-in screens against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class MerchantTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Each test starts from a cleared SMS inbox and a fresh synchronous WorkManager.
     */
    @Before fun setUp() = Harness.setUp()

    @Test
    fun homeSumsTheDayAndBadgesUnplaced() {
        val session = Harness.signIn()
        val token = Harness.pairPhone(session)
        val order = Harness.openOrder(session, "240")
        // One credit equals the order's payable amount and confirms it. The credit of 77700 paise
        // matches no order, which is what raises the unplaced badge.
        Harness.report(token, Harness.creditSms(Harness.payable(order)))
        Harness.report(token, Harness.creditSms(77700))
        Harness.launch().use {
            rule.seeTag("screen-home")
            rule.see(Rupees.format(Harness.payable(order)))
            rule.seeTag("unplaced-badge")
            // The second order is created and paid while home is showing. The swipe-down refresh
            // must then lift the day's total to both amounts.
            val second = Harness.openOrder(session, "100")
            Harness.report(token, Harness.creditSms(Harness.payable(second)))
            rule.onNodeWithTag("screen-home").performTouchInput { swipeDown() }
            rule.see(Rupees.format(Harness.payable(order) + Harness.payable(second)))
            rule.tap("Unplaced")
            rule.seeTag("screen-unplaced")
        }
    }

    @Test
    fun ordersFilterAndPageWhilePaymentsListConfirmed() {
        val session = Harness.signIn()
        val token = Harness.pairPhone(session)
        // The amounts run from 101 to 122 rupees, so each credit reported below can match exactly
        // one order.
        val orders = (1..22).map { Harness.openOrder(session, "${100 + it}") }
        runBlocking { Harness.appApi { session }.cancelOrder(orders[0].intentId) }
        Harness.report(token, Harness.creditSms(Harness.payable(orders[1])))
        Harness.report(token, Harness.creditSms(Harness.payable(orders[2])))
        Harness.launch("orders").use {
            // The first page shows 20 orders. The count reaches 22 only after scrolling loads the
            // next page.
            rule.see("20 orders")
            // Near the end of the first page the next one is fetched; the header and 22 rows follow.
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(20)
            // Index 22 exists only once the second page has arrived, so the scroll is retried
            // until it succeeds.
            rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(22) }.isSuccess }
            // orders[0] was created first and appears at the end of the list.
            rule.see(orders[0].orderId)
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            rule.see("22 orders")
            rule.tapTag("filter-cancelled")
            // Only orders[0] was cancelled, so the cancelled filter leaves exactly one row.
            rule.see("1 orders")
            rule.see(orders[0].orderId)
        }
        Harness.launch("payments").use {
            rule.seeTag("screen-payments")
            rule.see(orders[2].orderId)
            rule.see(orders[1].orderId)
            // Every order id on the payments screen contains "ORD-". Collecting them all checks
            // that only the two confirmed orders appear, with the later report first.
            val shown = rule.onAllNodes(androidx.compose.ui.test.hasText("ORD-", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
            assertEquals(listOf(orders[2].orderId, orders[1].orderId), shown)
        }
    }

    @Test
    fun anOrderSheetCancelsAfterAskingAndSaysWhenItCannot() {
        val session = Harness.signIn()
        val first = Harness.openOrder(session, "300")
        val second = Harness.openOrder(session, "310")
        Harness.launch("orders").use {
            rule.tap(first.orderId)
            rule.seeTag("screen-order-detail")
            rule.tap("Cancel this order")
            rule.tapTag("confirm")
            rule.see("Cancelled.")
        }
        Harness.launch("orders").use {
            rule.tap(second.orderId)
            rule.seeTag("screen-order-detail")
            // The order is cancelled on the server after its sheet opened. The sheet still offers
            // cancelling, and the server's refusal must come back as the message below.
            runBlocking { Harness.appApi { session }.cancelOrder(second.intentId) }
            rule.tap("Cancel this order")
            rule.tapTag("confirm")
            rule.see("This order is cancelled and can no longer be cancelled.")
        }
    }

    @Test
    fun aOneOffLinkIsReadyAndAReusedOrderIdShowsTheEarlierOne() {
        Harness.signIn()
        Harness.launch("links").use {
            rule.seeTag("screen-links")
            rule.type("oneoff-amount", "499.50")
            rule.type("oneoff-expiry", "2")
            rule.tap("Create link")
            rule.seeTag("link-result")
            rule.seeTag("link-qr")
            rule.see("/pay/", substring = true)
            rule.tap("Copy")
            // Copy puts the link on the system clipboard. The share text that follows must embed
            // that same URL.
            val url = Harness.context.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
            assertEquals(true, url.contains("/pay/"))
            rule.tap("Share")
            it.onActivity { a ->
                val chooser = org.robolectric.Shadows.shadowOf(a).nextStartedActivity
                @Suppress("DEPRECATION")
                val send = chooser.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
                assertEquals("Pay ₹499.50: $url", send.getStringExtra(android.content.Intent.EXTRA_TEXT))
            }
            rule.tap("Done")
        }
        // signIn stored the session in TokenStore, so the session is read back from there to make
        // the earlier order.
        val session = TokenStore(Harness.context).sessionToken()!!
        val earlier = Harness.openOrder(session, "120", orderId = "INV-9")
        Harness.launch("links").use {
            rule.type("oneoff-amount", "150")
            rule.type("oneoff-amount", "150")
            // The third editable field on the links form takes the order id, so INV-9 repeats the
            // order id created just above.
            rule.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[2].performTextReplacement("INV-9")
            rule.tap("Create link")
            // The duplicate order id is refused by the server. The screen then recovers the
            // earlier link and shows its page URL instead of failing.
            rule.see("Order INV-9 already has a link. Here it is again.")
            rule.see(earlier.pageUrl)
        }
    }

    @Test
    fun productLinksAreMadeAndArchived() {
        Harness.signIn()
        Harness.launch("links").use {
            rule.tap("My reusable links")
            rule.type("product-amount", "250")
            // The first editable field on the reusable-link form takes the product name.
            rule.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0].performTextReplacement("Masala tea")
            rule.tap("Create reusable link")
            rule.see("Link created.")
            rule.see("0 visits")
            rule.tap("Archive")
            rule.tapTag("confirm")
            rule.see("Archived")
        }
    }

    @Test
    fun unplacedCreditsArePlacedOrDismissed() {
        val session = Harness.signIn()
        val token = Harness.pairPhone(session)
        val order = Harness.openOrder(session, "500")
        // Fixed reference numbers let the test address the dismiss button by its tag. Neither
        // credit amount equals the 500-rupee order, so both stay unplaced.
        val placeRrn = "900000000001"
        val dismissRrn = "900000000002"
        Harness.report(token, Harness.creditSms(12300, placeRrn))
        Harness.report(token, Harness.creditSms(45600, dismissRrn))
        Harness.launch("unplaced").use {
            rule.seeTag("place-choice-${order.intentId}")
            // The matching order is offered as a choice. The first matching node is taken in case
            // the tag shows up more than once.
            rule.onAllNodes(androidx.compose.ui.test.hasTestTag("place-choice-${order.intentId}"))[0].performClick()
            rule.onAllNodes(androidx.compose.ui.test.hasTestTag("place-confirm"))[0].performClick()
            rule.see("Placed on ${order.orderId}.")
            rule.tapTag("dismiss-ask-$dismissRrn")
            rule.tapTag("confirm")
            rule.see("Dismissed.")
            rule.see("Nothing is waiting on you. Every payment so far found its order.")
        }
        // UnplacedCount is shared app state, and it must fall back to zero once nothing is left to
        // place.
        assertEquals(0, com.torvavel.reporter.ui.UnplacedCount.value.value)
    }

    @Test
    fun activityListsWhatHappened() {
        val session = Harness.signIn()
        val token = Harness.pairPhone(session)
        val order = Harness.openOrder(session, "610")
        Harness.report(token, Harness.creditSms(Harness.payable(order)))
        Harness.launch("activity").use {
            rule.seeTag("screen-activity")
            // The activity line prints the amount as rupees with two decimal places, built here by
            // rupeesPlain.
            rule.see("${rupeesPlain(Harness.payable(order))} confirmed for ${order.orderId}")
        }
    }

    @Test
    fun tabsAndMoreReachEveryScreen() {
        Harness.signIn()
        Harness.launch().use {
            rule.seeTag("screen-home")
            // Each figure on home opens its screen, and the home tab always returns to home.
            for ((figure, screen) in listOf("New link" to "screen-links", "Open" to "screen-orders", "Unplaced" to "screen-unplaced")) {
                rule.tap(figure)
                rule.seeTag(screen)
                rule.tapTag("tab-home")
                rule.seeTag("screen-home")
            }
            for ((tab, screen) in listOf("orders" to "screen-orders", "links" to "screen-links", "unplaced" to "screen-unplaced", "more" to "screen-more")) {
                rule.tapTag("tab-$tab")
                rule.seeTag(screen)
            }
            // The rows under More each open a screen, and system back returns to More.
            for ((row, screen) in listOf("Payments" to "screen-payments", "Activity" to "screen-activity", "Settings" to "screen-settings")) {
                rule.tap(row)
                rule.seeTag(screen)
                it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
                rule.seeTag("screen-more")
            }
        }
    }

    @Test
    fun rulesTheScreensRestOn() {
        // Unauthorized maps to a signed-out problem and NoTenant to a set-up problem. Ok is passed
        // through the given transform, so 1 becomes Content(2).
        assertEquals(Loaded.Problem("Sign in again.", signedOut = true), ApiResult.Unauthorized.toLoaded())
        assertEquals(Loaded.Problem("Set up your account first.", noTenant = true), ApiResult.NoTenant("/x").toLoaded())
        assertEquals(Loaded.Content(2), ApiResult.Ok(1).toLoaded { it + 1 })

        val a = order("a")
        val b = order("b")
        val c = order("c")
        val credit = JsonCredit(rrn = "1", amountPaise = 1, candidateOrders = listOf(b))
        // Orders named as the credit's candidates are listed first, and the rest keep their given
        // order: b, then a, then c.
        assertEquals(listOf(b, a, c), choicesFor(credit, listOf(a, b, c)))

        assertEquals(PillTone.MUTED, orderPill("paused").tone)
        assertEquals("paused", orderPill("paused").label)

        // A 409 duplicate body is read for the earlier link. It needs pay_url, so the body without
        // it gives null.
        val recovered = duplicateResultFrom(ApiResult.Failed(409, "duplicate_order_id", emptyList(), """{"pay_url":"https://p/1","list_paise":500,"x":1}"""))
        assertEquals(500L, recovered!!.amountPaise)
        assertEquals(null, duplicateResultFrom(ApiResult.Failed(409, "duplicate_order_id", emptyList(), """{"list_paise":5}""")))

        // The reply for a filter already left arrives last and is dropped.
        val slow = java.util.concurrent.CountDownLatch(1)
        val late = java.util.concurrent.CountDownLatch(1)
        // In this scripted transport, post fails outright. send answers every request with an
        // empty JSON body, except that a request whose URL contains cancelled waits until slow is
        // released.
        val vm = OrdersViewModel(AppApi(object : HttpTransport {
            override fun post(url: String, headers: Map<String, String>, body: String) = error(url)
            override fun send(method: String, url: String, headers: Map<String, String>, body: String?): HttpResponse {
                if ("cancelled" in url) slow.await().also { late.countDown() }
                return HttpResponse(200, "{}")
            }
        }, { "tok" }), feed = false)
        // The cancelled fetch blocks while the paid fetch returns at once. The paid reply
        // therefore lands first, and the cancelled reply can only arrive after it.
        vm.setFilter("cancelled")
        vm.setFilter("paid")
        // The main looper is idled by hand so the view model's result can be published to state.
        while (vm.state.value !is Loaded.Content) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        slow.countDown()
        // A cancelled fetch may never reach the transport, so this wait is bounded.
        late.await(1, java.util.concurrent.TimeUnit.SECONDS)
        // This gives the late cancelled reply time to be handled. The state must still be showing
        // the paid filter afterwards.
        repeat(20) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals("paid", (vm.state.value as Loaded.Content).value.filter)
    }

    private fun rupeesPlain(paise: Long) = "₹%d.%02d".format(paise / 100, paise % 100)

    /**
     * Only the ids differ between these orders, so list checks can compare them by identity of
     * content.
     */
    private fun order(id: String) = com.torvavel.reporter.net.JsonOrder(
        intentId = id, orderId = id, status = "open", listPaise = 1, pageUrl = "", createdAt = 0, expiresAt = 0, cancellable = true,
    )
}
