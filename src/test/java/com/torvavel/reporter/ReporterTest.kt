/*
 * Drives the SMS reporting path end to end under Robolectric. A bank credit SMS is handed to
 * SmsReceiver and delivered by the report work or by Deliver.once. Each test then reads the result
 * back through the app API, the EventLog, the posted notifications and the Outbox. Most tests sign
 * in and pair a phone first. The last two tests check the Wire codec, the Outbox ordering and the
 * EventLog limit on their own.
 */
package com.torvavel.reporter

import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.torvavel.reporter.net.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** A bank SMS on a paired phone, through the real receiver, worker and API. */
@RunWith(AndroidJUnit4::class)
class ReporterTest {
    /**
     * The custom getter reads Harness.context on every access, so it sees whatever setUp left
     * there rather than a value captured when the test class was built.
     */
    private val context get() = Harness.context

    /**
     * JUnit calls this before each test method, so every test starts with Harness.setUp().
     */
    @Before fun setUp() = Harness.setUp()

    @Test
    fun creditSmsConfirmsTheOrderLogsItAndNotifies() {
        val session = Harness.signIn()
        Harness.pairPhone(session)
        val order = Harness.openOrder(session, "240")

        // The credit carries Harness.payable(order) rather than the "240" passed to openOrder, so
        // the test does not depend on how the payable amount is derived from that figure.
        SmsReceiver().onReceive(context, Harness.smsIntent("VM-HDFCBK", Harness.creditSms(Harness.payable(order))))
        // The second test shows that an accepted SMS is queued in the Outbox and as unique work
        // named "report"; the order is read back only after that work has run.
        Harness.runReportWork()

        // The cast makes the test fail with a ClassCastException if the call returns any result
        // other than ApiResult.Ok.
        val after = runBlocking { (Harness.appApi { session }.order(order.intentId) as ApiResult.Ok).value.order }
        assertEquals("confirmed", after.status)
        // recent() lists lines oldest first, as the last test shows, so last() is the line written
        // by this delivery.
        val line = EventLog(context).recent().last().line
        assertEquals("${Rupees.format(Harness.payable(order))} confirmed for ${order.orderId}", line)
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        // single() fails the test if no notification or more than one was posted.
        val posted = manager.allNotifications.single()
        val route = shadowOf(posted.contentIntent).savedIntent.getStringExtra("com.torvavel.reporter.ROUTE")
        assertEquals("orders", route)
        // The delivered message must no longer be in the Outbox.
        assertEquals(0, Outbox(context).use { it.count() })
    }

    @Test
    fun otherSendersAndDebitsAreNotQueued() {
        Harness.pairPhone(Harness.signIn())
        // The first message comes from a sender other than VM-HDFCBK; the second is a debit from
        // the right sender. Neither may be queued.
        SmsReceiver().onReceive(context, Harness.smsIntent("VM-ICICIB", Harness.creditSms(10000)))
        SmsReceiver().onReceive(context, Harness.smsIntent("VM-HDFCBK", "Rs.100.00 debited from HDFC Bank A/c XX1234 on 17-12-26"))
        assertEquals(0, Outbox(context).use { it.count() })
        // get() blocks on the future WorkManager returns. An empty list means neither message
        // scheduled the unique "report" work.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("report").get().isEmpty())
    }

    @Test
    fun aRefusedDeviceTokenUnpairsThePhone() {
        val session = Harness.signIn()
        Harness.pairPhone(session)
        // The owner revokes the device through the app API, so the phone still holds a token that
        // is now refused.
        runBlocking {
            val api = Harness.appApi { session }
            val device = (api.devices() as ApiResult.Ok).value.devices.single()
            api.revokeDevice(device.id)
        }
        // The message is queued directly, bypassing SmsReceiver, so that Deliver.once has
        // something to send with the refused token.
        Outbox(context).use { it.enqueue("VM-HDFCBK", Harness.creditSms(5000), 1L) }

        // A refused token must come back as NOT_PAIRED, clear the stored device token and log the
        // reconnect line for the user.
        assertEquals(Delivery.Result.NOT_PAIRED, Deliver.once(context))
        assertNull(TokenStore(context).deviceToken())
        assertEquals("This phone was disconnected. Connect it again from Settings.", EventLog(context).recent().last().line)
    }

    @Test
    fun deviceIntentCreatesAnOrder() {
        val session = Harness.signIn()
        val token = Harness.pairPhone(session)
        val outcome = ApiClient(UrlConnectionTransport()).createDeviceIntent(token, 35000, "Two teas") as DeviceIntentOutcome.Ok
        // The pay URL must end with the new intent's id, and the order must then be readable
        // through the app API as "open".
        assertTrue(outcome.payUrl.endsWith(outcome.intentId))
        val order = runBlocking { (Harness.appApi { session }.order(outcome.intentId) as ApiResult.Ok).value.order }
        assertEquals(outcome.orderId, order.orderId)
        assertEquals("open", order.status)
        // An unknown token gives DeviceIntentOutcome.Unauthorized rather than an exception.
        assertEquals(DeviceIntentOutcome.Unauthorized, ApiClient(UrlConnectionTransport()).createDeviceIntent("nope", 100, null))
    }

    @Test
    fun wireReadsEveryReportStatus() {
        // There is one entry per known status, plus "later", which must decode to
        // ReportResult.Unknown holding the raw status. Entries may omit rrn and other fields, and
        // a null order_id decodes to null.
        val body = """{"accepted":5,"rejected":1,"results":[
            {"status":"matched","rrn":"1","intent_id":"i","order_id":null,"paid_paise":500},
            {"status":"parked","rrn":"2","reason":"ambiguous"},{"status":"duplicate","rrn":"3"},
            {"status":"wrong_account"},{"status":"rejected"},{"status":"later"}]}"""
        assertEquals(
            listOf(
                ReportResult.Matched("1", "i", null, 500), ReportResult.Parked("2", "ambiguous"), ReportResult.Duplicate("3"),
                ReportResult.WrongAccount, ReportResult.Rejected, ReportResult.Unknown("later"),
            ),
            Wire.decodeReportResponse(body).results,
        )
        // The encoder's output is parsed with org.json, and the entry's body text must sit at
        // messages[0].body.
        val sent = org.json.JSONObject(Wire.encodeReports(listOf(OutboxEntry(7, "VM-HDFCBK", "text", 9L))))
        assertEquals("text", sent.getJSONArray("messages").getJSONObject(0).getString("body"))
        // errorOf gives null for text that is not JSON, and retryAfterOf reads retry_after_seconds
        // as a number.
        assertEquals(null, Wire.errorOf("not json"))
        assertEquals(30, Wire.retryAfterOf("""{"retry_after_seconds":30}"""))
    }

    @Test
    fun outboxDrainsOldestFirstAndEventLogKeepsTheNewest() {
        Outbox(context).use { box ->
            (1..3).forEach { box.enqueue("VM-HDFCBK", "m$it", it.toLong()) }
            // Bodies m1 to m3 were enqueued with rising third arguments. peek(2) must return the
            // two oldest, and deleting them by id must leave only m3.
            val first = box.peek(2)
            assertEquals(listOf("m1", "m2"), first.map { it.body })
            box.delete(first.map { it.id })
            assertEquals(listOf("m3"), box.peek(10).map { it.body })
        }
        val log = EventLog(context)
        (1..Config.EVENT_LOG_SIZE + 3).forEach { log.record("line $it") }
        assertEquals((4..Config.EVENT_LOG_SIZE + 3).map { "line $it" }, log.recent().map { it.line })
    }
}
