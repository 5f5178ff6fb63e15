// STAND-IN for the shop's account server, the one outside machine the app talks to. A small HTTP
// server on 127.0.0.1 with its state in memory: the device API (/v1/devices/pair, /v1/reports,
// /v1/device/intents) and every /v1/app/... call AppApi makes, doing the real work from what it
// is sent. Its e-mail is a stand-in too: a sign-in code is printed and kept for a caller
// (lastCode). It calls no other machine; webhook deliveries are recorded, not sent.
package com.torvavel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.torvavel.parser.HdfcParser
import com.torvavel.reporter.AmountInput
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.Executors

class AccountServer private constructor(private val http: HttpServer) {
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** Seconds since the epoch; a test may move it. */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() / 1000 }

    private val random = SecureRandom()
    private val lock = Any()
    private var seq = 0

    private class Account(val email: String, var tenantId: String? = null)
    private class Session(val id: String, val token: String, val email: String, val deviceName: String, var expiresAt: Long, var revoked: Boolean = false)
    private class Tenant(
        val id: String, var name: String, val ownerEmail: String, var payeeVpa: String, var payeeName: String,
        var apiKey: String, val createdAt: Long, var sellMode: String = "offline", var accountLast4: String? = null,
        var webhookSecret: String? = null, var discountBand: Long = 100, var reserveSeconds: Long = 900,
        var holdSeconds: Long = 3600, var restSeconds: Long = 600, var latePolicy: String = "park",
        var webhookUrl: String? = null, var redirectUrl: String? = null, var notifyEmail: Int = 1,
    )
    private class Order(
        val intentId: String, val orderId: String, val tenantId: String, val description: String?, val listPaise: Long,
        val payablePaise: Long, val createdAt: Long, val expiresAt: Long, val reserveExpiresAt: Long,
        var status: String = "open", var paidPaise: Long? = null, var rrn: String? = null, var payerVpa: String? = null,
        var payerName: String? = null, var confirmedAt: Long? = null, var evidence: String? = null, var confirmedSeq: Int = 0,
    )
    private class Credit(
        val tenantId: String, val rrn: String, val amountPaise: Long, val payerVpa: String?, val payerName: String?,
        val receivedAt: Long, var status: String, var reason: String?, var intentId: String? = null, val candidates: List<String> = emptyList(),
    )
    private class Product(val id: String, val tenantId: String, val name: String, val description: String?, val listPaise: Long, val ttlSeconds: Long, val createdAt: Long, var active: Int = 1)
    private class Device(val id: String, val tenantId: String, var name: String, val token: String, val pairedAt: Long, var lastSeenAt: Long? = null, var revokedAt: Long? = null)
    private class PairingCode(val tenantId: String, val expiresAt: Long, var used: Boolean = false)
    private class Delivery(val id: String, val tenantId: String, val event: String, var attempts: Int, var nextAt: Long, var state: String = "waiting")
    private class Event(val tenantId: String, val at: Long, val kind: String, val headline: String, val detail: String)

    private val accounts = HashMap<String, Account>()
    private val codes = HashMap<String, String>()
    private val sessions = LinkedHashMap<String, Session>()
    private val tenants = HashMap<String, Tenant>()
    private val orders = LinkedHashMap<String, Order>()
    private val credits = LinkedHashMap<String, Credit>()
    private val products = LinkedHashMap<String, Product>()
    private val devices = LinkedHashMap<String, Device>()
    private val pairingCodes = HashMap<String, PairingCode>()
    private var badPairs = 0
    private val deliveries = LinkedHashMap<String, Delivery>()
    private val events = ArrayList<Event>()

    /** The last sign-in code "e-mailed" to [email], as the stand-in's outbox keeps it. */
    fun lastCode(email: String): String? = synchronized(lock) { codes[email.trim().lowercase()] }

    fun stop() = http.stop(0)

    private class Reply(val code: Int, val body: JsonElement)
    private class Call(val method: String, val path: List<String>, val query: Map<String, String>, val auth: String?, val body: JsonObject)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (raw.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(raw).jsonObject
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val path = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val call = Call(ex.requestMethod, path, query, ex.requestHeaders.getFirst("Authorization"), body)
            synchronized(lock) { route(call) }
        } catch (e: Exception) {
            e.printStackTrace()
            error(400, "bad_request", "That request could not be read.")
        }
        val bytes = reply.body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(c: Call): Reply {
        val p = c.path
        val m = c.method
        if (p.size < 2 || p[0] != "v1") return error(404, "not_found", "No such call.")
        return when {
            m == "POST" && p == listOf("v1", "devices", "pair") -> pair(c)
            m == "POST" && p == listOf("v1", "reports") -> deviceCall(c) { report(it, c) }
            m == "POST" && p == listOf("v1", "device", "intents") -> deviceCall(c) { deviceIntent(it, c) }
            m == "POST" && p == listOf("v1", "app", "sessions", "request") -> requestCode(c)
            m == "POST" && p == listOf("v1", "app", "sessions", "redeem") -> redeem(c)
            p.getOrNull(1) == "app" -> sessionCall(c)
            else -> error(404, "not_found", "No such call.")
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    private fun id(prefix: String) = "$prefix${++seq}"
    private fun secret(prefix: String) = prefix + (1..24).map { "abcdefghijkmnpqrstuvwxyz23456789"[random.nextInt(32)] }.joinToString("")
    private fun sixDigits() = (100000 + random.nextInt(900000)).toString()
    private fun str(c: Call, key: String): String? = (c.body[key] as? JsonPrimitive)?.contentOrNull?.trim()
    private fun num(c: Call, key: String): Long? = (c.body[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.trim()?.toLongOrNull() }

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })
    private fun json(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map { json(it) })
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
        else -> throw IllegalArgumentException("$v")
    }

    private fun ok(vararg pairs: Pair<String, Any?>) = Reply(200, obj(*pairs))
    private fun error(code: Int, error: String, vararg messages: String, extra: Map<String, Any?> = emptyMap()) =
        Reply(code, obj("error" to error, "messages" to messages.toList(), *extra.toList().toTypedArray()))

    private fun bearer(c: Call, scheme: String): String? =
        c.auth?.takeIf { it.startsWith("$scheme ") }?.substringAfter(' ')

    private fun rupees(paise: Long) = "₹%d.%02d".format(paise / 100, paise % 100)

    private fun log(t: Tenant, kind: String, headline: String, detail: String = "") {
        events.add(Event(t.id, clock(), kind, headline, detail))
    }

    /** Open orders past their link expiry become expired, as time passes. */
    private fun expire() {
        val now = clock()
        for (o in orders.values) if (o.status == "open" && o.expiresAt <= now) {
            o.status = "expired"
            tenants[o.tenantId]?.let { log(it, "order_expired", "${o.orderId} expired", rupees(o.listPaise)) }
        }
    }

    // ---- device API ----------------------------------------------------------------------------

    private fun pair(c: Call): Reply {
        if (badPairs >= 5) return error(429, "rate_limited", "Too many attempts.", extra = mapOf("retry_after_seconds" to 60))
        val code = str(c, "code").orEmpty()
        val entry = pairingCodes[code]
        val tenant = entry?.let { tenants[it.tenantId] }
        if (entry == null || entry.used || entry.expiresAt <= clock() || tenant == null) {
            badPairs++
            return error(400, "invalid_code", "That code did not work.")
        }
        badPairs = 0
        entry.used = true
        val device = Device(id("dev_"), tenant.id, str(c, "device_name") ?: "Phone", secret("dvt_"), clock())
        devices[device.id] = device
        return ok("device_token" to device.token, "tenant_name" to tenant.name)
    }

    private fun deviceCall(c: Call, work: (Device) -> Reply): Reply {
        val token = bearer(c, "Device")
        val device = devices.values.firstOrNull { it.token == token && it.revokedAt == null && tenants.containsKey(it.tenantId) }
            ?: return error(401, "unauthorized", "This phone is not connected.")
        device.lastSeenAt = clock()
        expire()
        return work(device)
    }

    private fun report(device: Device, c: Call): Reply {
        val tenant = tenants.getValue(device.tenantId)
        val messages = c.body["messages"]?.jsonArray ?: return error(400, "bad_request", "No messages.")
        var accepted = 0
        var rejected = 0
        val results = messages.map { m ->
            val text = m.jsonObject["body"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val credit = HdfcParser.parse(text)
            when {
                credit == null -> { rejected++; obj("status" to "rejected") }
                credits.containsKey(credit.rrn) -> { accepted++; obj("status" to "duplicate", "rrn" to credit.rrn) }
                tenant.accountLast4 != null && tenant.accountLast4 != credit.accountLast4 -> {
                    accepted++
                    log(tenant, "ingest_wrong_account", "A credit to another account was ignored", "Account ending ${credit.accountLast4}")
                    obj("status" to "wrong_account")
                }
                else -> {
                    accepted++
                    // The first readable credit binds the account.
                    if (tenant.accountLast4 == null) tenant.accountLast4 = credit.accountLast4
                    val open = orders.values.filter { it.tenantId == tenant.id && it.status == "open" && it.payablePaise == credit.amountPaise }
                    if (open.size == 1) {
                        val o = open.single()
                        credits[credit.rrn] = Credit(tenant.id, credit.rrn, credit.amountPaise, credit.payerVpa, credit.payerName, clock(), "matched", null, o.intentId)
                        confirm(tenant, o, credit.amountPaise, credit.rrn, credit.payerVpa, credit.payerName, "amount")
                        obj("status" to "matched", "rrn" to credit.rrn, "intent_id" to o.intentId, "order_id" to o.orderId, "paid_paise" to credit.amountPaise)
                    } else {
                        val reason = if (open.isEmpty()) "unplaced" else "ambiguous"
                        credits[credit.rrn] = Credit(
                            tenant.id, credit.rrn, credit.amountPaise, credit.payerVpa, credit.payerName, clock(), "parked", reason,
                            candidates = open.map { it.intentId },
                        )
                        log(tenant, "credit_parked", "${rupees(credit.amountPaise)} needs placing", reason)
                        obj("status" to "parked", "rrn" to credit.rrn, "reason" to reason)
                    }
                }
            }
        }
        return ok("accepted" to accepted, "rejected" to rejected, "results" to results)
    }

    private fun deviceIntent(device: Device, c: Call): Reply {
        val tenant = tenants.getValue(device.tenantId)
        val amount = num(c, "amount_paise")?.takeIf { it > 0 } ?: return error(400, "invalid_amount", "Enter an amount above zero.")
        val o = newOrder(tenant, amount, str(c, "description"), null, 24)
            ?: return error(409, "no_amount_free", "Every amount near this one is taken. Try again shortly.")
        return Reply(201, obj("intent_id" to o.intentId, "order_id" to o.orderId, "pay_url" to payUrl(o), "qr_url" to "${payUrl(o)}/qr", "expires_at" to o.expiresAt))
    }

    // ---- orders and payments -------------------------------------------------------------------

    private fun payUrl(o: Order) = "$url/pay/${o.intentId}"

    /**
     * A new order whose payable amount is unique among the tenant's open orders: the list price,
     * or up to the discount band below it. Null when the whole band is taken.
     */
    private fun newOrder(t: Tenant, listPaise: Long, description: String?, orderId: String?, ttlHours: Long): Order? {
        val taken = orders.values.filter { it.tenantId == t.id && it.status == "open" }.map { it.payablePaise }.toSet()
        val payable = (0..t.discountBand).map { listPaise - it }.firstOrNull { it > 0 && it !in taken } ?: return null
        val now = clock()
        val intentId = id("int_")
        val o = Order(
            intentId, orderId ?: "ORD-${intentId.removePrefix("int_")}", t.id, description, listPaise, payable, now,
            now + ttlHours * 3600, now + t.reserveSeconds,
        )
        orders[intentId] = o
        return o
    }

    private fun confirm(t: Tenant, o: Order, paid: Long, rrn: String, vpa: String?, name: String?, evidence: String) {
        o.status = "confirmed"
        o.paidPaise = paid
        o.rrn = rrn
        o.payerVpa = vpa
        o.payerName = name
        o.confirmedAt = clock()
        o.confirmedSeq = ++seq
        o.evidence = evidence
        log(t, "payment_confirmed", "${rupees(paid)} confirmed for ${o.orderId}", o.description.orEmpty())
        if (t.webhookUrl != null) {
            val d = Delivery(id("whd_"), t.id, "payment.confirmed", 0, clock())
            deliveries[d.id] = d
        }
    }

    private fun orderJson(o: Order) = obj(
        "intent_id" to o.intentId, "order_id" to o.orderId, "description" to o.description, "status" to o.status,
        "list_paise" to o.listPaise, "paid_paise" to o.paidPaise, "discount_paise" to (o.listPaise - o.payablePaise),
        "reserve_expires_at" to o.reserveExpiresAt, "evidence" to o.evidence, "late" to false, "rrn" to o.rrn,
        "payer_vpa" to o.payerVpa, "payer_name" to o.payerName, "confirmed_at" to o.confirmedAt, "page_url" to payUrl(o),
        "created_at" to o.createdAt, "expires_at" to o.expiresAt, "cancellable" to (o.status == "open"),
    )

    /** Twenty a page; the cursor is the index of the next row. */
    private fun page(rows: List<Order>, cursor: String?): Reply {
        val from = cursor?.toIntOrNull() ?: 0
        val slice = rows.drop(from).take(PAGE)
        val next = if (from + PAGE < rows.size) (from + PAGE).toString() else null
        return ok("orders" to slice.map(::orderJson), "next_cursor" to next)
    }

    // ---- the app API ---------------------------------------------------------------------------

    private fun requestCode(c: Call): Reply {
        val email = str(c, "email")?.lowercase().orEmpty()
        if (!Regex("^[^@\\s]+@[^@\\s.]+\\.[^@\\s]+$").matches(email)) return error(400, "invalid_email", "Enter a valid email address.")
        val code = sixDigits()
        codes[email] = code
        println("AccountServer: sign-in code for $email is $code")
        return ok("sent" to true)
    }

    private fun redeem(c: Call): Reply {
        val email = str(c, "email")?.lowercase().orEmpty()
        if (codes[email] == null || codes[email] != str(c, "code")) {
            return error(401, "invalid_code", "That code is not right. Check the email and try again.")
        }
        codes.remove(email)
        val account = accounts.getOrPut(email) { Account(email) }
        val s = Session(id("ses_"), secret("sst_"), email, str(c, "device_name") ?: "Device", clock() + SESSION_SECONDS)
        sessions[s.token] = s
        return ok("session_token" to s.token, "expires_at" to s.expiresAt, "tenant" to account.tenantId?.let { tenantJson(tenants.getValue(it)) })
    }

    private fun sessionCall(c: Call): Reply {
        val s = sessions[bearer(c, "Session")]
        if (s == null || s.revoked || s.expiresAt <= clock() || !accounts.containsKey(s.email)) {
            return error(401, "unauthorized", "Sign in again.")
        }
        // Each use slides the session forward.
        s.expiresAt = clock() + SESSION_SECONDS
        val account = accounts.getValue(s.email)
        val p = c.path.drop(2)
        val m = c.method
        when {
            m == "GET" && p == listOf("me") -> return ok(
                "email" to account.email, "tenant" to account.tenantId?.let { tenantJson(tenants.getValue(it)) },
                "feed" to account.tenantId?.let { feedJson(tenants.getValue(it)) }, "session_expires_at" to s.expiresAt,
            )
            m == "POST" && p == listOf("tenant") -> return createTenant(account, c)
            m == "GET" && p == listOf("sessions") -> return ok(
                "sessions" to sessions.values.filter { it.email == s.email && !it.revoked && it.expiresAt > clock() }
                    .map { obj("id" to it.id, "device_name" to it.deviceName, "current" to (it === s), "expires_at" to it.expiresAt) },
            )
            m == "POST" && p.size == 3 && p[0] == "sessions" && p[2] == "revoke" -> {
                val target = sessions.values.firstOrNull { it.id == p[1] && it.email == s.email } ?: return error(404, "not_found", "No such session.")
                target.revoked = true
                return ok()
            }
            m == "POST" && p == listOf("account", "delete") -> return deleteAccount(account, c)
        }
        val t = account.tenantId?.let { tenants[it] } ?: return error(409, "no_tenant", "Set up your business first.", extra = mapOf("next" to "/v1/app/tenant"))
        expire()
        return tenantCall(t, m, p, c)
    }

    private fun tenantCall(t: Tenant, m: String, p: List<String>, c: Call): Reply {
        val mine = orders.values.filter { it.tenantId == t.id }
        return when {
            m == "GET" && p == listOf("summary") -> {
                val dayStart = clock() - clock() % 86400
                ok(
                    "confirmed_today_paise" to mine.filter { it.status == "confirmed" && (it.confirmedAt ?: 0) >= dayStart }.sumOf { it.paidPaise ?: 0 },
                    "open_count" to mine.count { it.status == "open" },
                    "parked_count" to credits.values.count { it.tenantId == t.id && it.status == "parked" },
                    "events" to activity(t, 10), "feed" to feedJson(t), "as_of" to clock(),
                )
            }
            m == "GET" && p == listOf("activity") -> ok("items" to activity(t, c.query["limit"]?.toIntOrNull() ?: 50))
            m == "GET" && p == listOf("intents") -> page(mine.filter { c.query["status"] == null || it.status == c.query["status"] }.reversed(), c.query["cursor"])
            m == "GET" && p == listOf("payments") -> page(mine.filter { it.status == "confirmed" }.sortedByDescending { it.confirmedSeq }, c.query["cursor"])
            m == "GET" && p.size == 2 && p[0] == "intents" -> mine.firstOrNull { it.intentId == p[1] }?.let { ok("order" to orderJson(it)) }
                ?: error(404, "not_found", "No such order.")
            m == "POST" && p.size == 3 && p[0] == "intents" && p[2] == "cancel" -> {
                val o = mine.firstOrNull { it.intentId == p[1] } ?: return error(404, "not_found", "No such order.")
                if (o.status != "open") return error(409, "not_cancellable", "This order is ${o.status} and can no longer be cancelled.")
                o.status = "cancelled"
                log(t, "order_cancelled", "${o.orderId} cancelled", rupees(o.listPaise))
                ok("order" to orderJson(o), "changed" to true)
            }
            m == "GET" && p == listOf("credits") -> {
                val open = mine.filter { it.status == "open" }
                ok(
                    "credits" to credits.values.filter { it.tenantId == t.id && it.status == "parked" }.map { creditJson(it) },
                    "placeable" to open.map(::orderJson),
                )
            }
            m == "POST" && p.size == 3 && p[0] == "credits" && p[2] == "attribute" -> attribute(t, p[1], c)
            m == "POST" && p.size == 3 && p[0] == "credits" && p[2] == "dismiss" -> {
                val cr = credits[p[1]]?.takeIf { it.tenantId == t.id } ?: return error(404, "not_found", "No such payment.")
                val changed = cr.status == "parked"
                if (changed) cr.status = "dismissed"
                ok("rrn" to cr.rrn, "status" to cr.status, "changed" to changed)
            }
            m == "POST" && p == listOf("links", "one-off") -> oneOff(t, c)
            m == "GET" && p == listOf("links", "products") -> ok("products" to products.values.filter { it.tenantId == t.id }.reversed().map(::productJson))
            m == "POST" && p == listOf("links", "products") -> createProduct(t, c)
            m == "POST" && p.size == 4 && p[0] == "links" && p[1] == "products" && p[3] == "archive" -> {
                val pr = products[p[2]]?.takeIf { it.tenantId == t.id } ?: return error(404, "not_found", "No such link.")
                pr.active = 0
                ok("product" to productJson(pr))
            }
            m == "GET" && p == listOf("settings") -> settings(t)
            m == "PUT" && p == listOf("settings") -> saveSettings(t, c)
            m == "POST" && p == listOf("sell-mode") -> {
                val mode = str(c, "sell_mode")
                if (mode !in SELL_MODES) return error(400, "invalid_sell_mode", "Choose one of the ways to sell.")
                t.sellMode = mode!!
                ok("sell_mode" to mode, "next" to "")
            }
            m == "POST" && p == listOf("keys", "rotate") -> {
                t.apiKey = secret("tvk_")
                ok("api_key" to t.apiKey)
            }
            m == "POST" && p == listOf("webhook-secret") -> {
                t.webhookSecret = secret("whsec_")
                ok("webhook_secret" to t.webhookSecret)
            }
            m == "GET" && p == listOf("deliveries") -> ok(
                "deliveries" to deliveries.values.filter { it.tenantId == t.id && it.state == "waiting" }.map(::deliveryJson),
            )
            m == "POST" && p.size == 3 && p[0] == "deliveries" && p[2] == "replay" -> {
                val d = deliveries[p[1]]?.takeIf { it.tenantId == t.id } ?: return error(404, "not_found", "No such delivery.")
                d.attempts++
                d.nextAt = clock()
                ok("id" to d.id, "replayed" to true)
            }
            m == "GET" && p == listOf("devices") -> ok("devices" to devices.values.filter { it.tenantId == t.id }.map(::deviceJson))
            m == "POST" && p.size == 3 && p[0] == "devices" && p[2] == "revoke" -> {
                val d = devices[p[1]]?.takeIf { it.tenantId == t.id } ?: return error(404, "not_found", "No such phone.")
                if (d.revokedAt == null) d.revokedAt = clock()
                ok("id" to d.id, "revoked_at" to d.revokedAt)
            }
            m == "POST" && p == listOf("devices", "pair-self") -> {
                val d = Device(id("dev_"), t.id, str(c, "name") ?: "Phone", secret("dvt_"), clock())
                devices[d.id] = d
                ok("device_token" to d.token, "device" to deviceJson(d))
            }
            m == "POST" && p == listOf("devices", "pairing-code") -> {
                var code = sixDigits()
                while (pairingCodes.containsKey(code)) code = sixDigits()
                pairingCodes[code] = PairingCode(t.id, clock() + 600)
                ok("code" to code, "expires_at" to clock() + 600)
            }
            else -> error(404, "not_found", "No such call.")
        }
    }

    private fun createTenant(account: Account, c: Call): Reply {
        if (account.tenantId != null) return error(409, "tenant_exists", "This account already has a business.")
        val name = str(c, "name").orEmpty()
        val vpa = str(c, "payee_vpa").orEmpty()
        val payee = str(c, "payee_name").orEmpty()
        val problems = listOfNotNull(
            "Enter your business name.".takeIf { name.isEmpty() },
            "Enter the UPI ID payments go to, like shop@hdfcbank.".takeIf { !Regex("^[\\w.-]+@[\\w.-]+$").matches(vpa) },
            "Enter the name on that account.".takeIf { payee.isEmpty() },
        )
        if (problems.isNotEmpty()) return error(400, "invalid_tenant", *problems.toTypedArray())
        val t = Tenant(id("ten_"), name, account.email, vpa, payee, secret("tvk_"), clock())
        tenants[t.id] = t
        account.tenantId = t.id
        return ok("tenant" to tenantJson(t), "api_key" to t.apiKey)
    }

    private fun deleteAccount(account: Account, c: Call): Reply {
        if (str(c, "confirm_email")?.lowercase() != account.email) {
            return error(400, "email_mismatch", "That is not the email this account uses.")
        }
        account.tenantId?.let { tid ->
            tenants.remove(tid)
            devices.values.filter { it.tenantId == tid }.forEach { it.revokedAt = clock() }
        }
        accounts.remove(account.email)
        sessions.values.filter { it.email == account.email }.forEach { it.revoked = true }
        return ok("deleted" to true)
    }

    private fun attribute(t: Tenant, rrn: String, c: Call): Reply {
        val cr = credits[rrn]?.takeIf { it.tenantId == t.id } ?: return error(404, "not_found", "No such payment.")
        if (cr.status != "parked") return error(409, "not_parked", "That payment is already sorted.")
        val o = orders[str(c, "intent_id")]?.takeIf { it.tenantId == t.id && it.status == "open" }
            ?: return error(409, "not_open", "That order is no longer open.")
        cr.status = "placed"
        cr.intentId = o.intentId
        confirm(t, o, cr.amountPaise, cr.rrn, cr.payerVpa, cr.payerName, "placed")
        return ok("order" to orderJson(o), "credit" to creditJson(cr))
    }

    private fun oneOff(t: Tenant, c: Call): Reply {
        val amount = AmountInput.toPaise(str(c, "amount").orEmpty()) ?: return error(400, "invalid_amount", "Enter an amount in rupees, like 499 or 499.50.")
        val ttl = ttlHours(c) ?: return error(400, "invalid_ttl", "Expiry is a whole number of hours, 1 to 720.")
        val orderId = str(c, "order_id")?.takeIf { it.isNotEmpty() }
        orders.values.firstOrNull { it.tenantId == t.id && it.orderId == orderId }?.let { earlier ->
            return error(
                409, "duplicate_order_id", "Order $orderId already has a link. Here it is again.",
                extra = mapOf("pay_url" to payUrl(earlier), "list_paise" to earlier.listPaise),
            )
        }
        val o = newOrder(t, amount, str(c, "description")?.takeIf { it.isNotEmpty() }, orderId, ttl)
            ?: return error(409, "no_amount_free", "Every amount near this one is taken. Try again shortly.")
        return ok("order" to orderJson(o), "pay_url" to payUrl(o), "qr_url" to "${payUrl(o)}/qr", "share_url" to "https://wa.me/?text=" + java.net.URLEncoder.encode(payUrl(o), "UTF-8"))
    }

    private fun ttlHours(c: Call): Long? {
        val raw = str(c, "ttl_hours")?.takeIf { it.isNotEmpty() } ?: return 24
        return raw.toLongOrNull()?.takeIf { it in 1..720 }
    }

    private fun createProduct(t: Tenant, c: Call): Reply {
        val name = str(c, "name").orEmpty()
        if (name.isEmpty()) return error(400, "invalid_name", "Give the link a name.")
        val amount = AmountInput.toPaise(str(c, "amount").orEmpty()) ?: return error(400, "invalid_amount", "Enter an amount in rupees, like 499 or 499.50.")
        val ttl = ttlHours(c) ?: return error(400, "invalid_ttl", "Expiry is a whole number of hours, 1 to 720.")
        val pr = Product(id("prd_"), t.id, name, str(c, "description")?.takeIf { it.isNotEmpty() }, amount, ttl * 3600, clock())
        products[pr.id] = pr
        return ok("product" to productJson(pr))
    }

    private fun settings(t: Tenant) = ok(
        "settings" to obj(
            "payee_vpa" to t.payeeVpa, "payee_name" to t.payeeName, "discount_band_paise" to t.discountBand,
            "reserve_seconds" to t.reserveSeconds, "hold_seconds" to t.holdSeconds, "rest_seconds" to t.restSeconds,
            "late_policy" to t.latePolicy, "webhook_url" to t.webhookUrl, "success_redirect_url" to t.redirectUrl,
            "notify_email" to t.notifyEmail,
        ),
        "has_webhook_secret" to (t.webhookSecret != null),
        "bounds" to BOUNDS,
    )

    private fun saveSettings(t: Tenant, c: Call): Reply {
        val problems = ArrayList<String>()
        val numbers = BOUNDS.mapValues { (key, range) ->
            val v = num(c, key)
            if (v == null || v !in range[0]..range[1]) problems.add("$key must be between ${range[0]} and ${range[1]}.")
            v
        }
        val vpa = str(c, "payee_vpa").orEmpty()
        val payee = str(c, "payee_name").orEmpty()
        val late = str(c, "late_policy")
        if (!Regex("^[\\w.-]+@[\\w.-]+$").matches(vpa)) problems.add("Enter the UPI ID payments go to, like shop@hdfcbank.")
        if (payee.isEmpty()) problems.add("Enter the name on that account.")
        if (late !in listOf("park", "confirm")) problems.add("Choose what happens to a late payment.")
        val hook = str(c, "webhook_url")?.takeIf { it.isNotEmpty() }
        val redirect = str(c, "success_redirect_url")?.takeIf { it.isNotEmpty() }
        if (hook != null && !hook.startsWith("https://")) problems.add("The webhook address must start with https://.")
        if (redirect != null && !redirect.startsWith("https://")) problems.add("The redirect address must start with https://.")
        if (problems.isNotEmpty()) return error(400, "invalid_settings", *problems.toTypedArray())
        t.payeeVpa = vpa
        t.payeeName = payee
        t.discountBand = numbers.getValue("discount_band_paise")!!
        t.reserveSeconds = numbers.getValue("reserve_seconds")!!
        t.holdSeconds = numbers.getValue("hold_seconds")!!
        t.restSeconds = numbers.getValue("rest_seconds")!!
        t.latePolicy = late!!
        t.webhookUrl = hook
        t.redirectUrl = redirect
        // The app sends notify_email only when it is on.
        t.notifyEmail = if (str(c, "notify_email") == "1") 1 else 0
        return settings(t)
    }

    private fun activity(t: Tenant, limit: Int) = events.filter { it.tenantId == t.id }.reversed().take(limit)
        .map { obj("at" to it.at, "kind" to it.kind, "headline" to it.headline, "detail" to it.detail) }

    private fun tenantJson(t: Tenant) = obj(
        "id" to t.id, "name" to t.name, "status" to "active", "sell_mode" to t.sellMode,
        "ingest_address" to "${t.id}@ingest.example", "bank" to "HDFC Bank", "account_last4" to t.accountLast4,
        "payee_vpa" to t.payeeVpa, "payee_name" to t.payeeName, "created_at" to t.createdAt, "notify_email" to t.notifyEmail,
    )

    private fun feedJson(t: Tenant): JsonObject {
        val seen = devices.values.filter { it.tenantId == t.id }.mapNotNull { it.lastSeenAt }.maxOrNull()
        return obj("phone_last_seen_at" to seen, "gmail" to "waiting", "status" to if (seen != null) "ok" else "none", "trouble" to emptyList<Any>())
    }

    private fun creditJson(cr: Credit) = obj(
        "rrn" to cr.rrn, "amount_paise" to cr.amountPaise, "payer_vpa" to cr.payerVpa, "payer_name" to cr.payerName,
        "source" to "sms", "credited_at" to cr.receivedAt, "received_at" to cr.receivedAt, "status" to cr.status,
        "matched_intent" to cr.intentId, "reason" to cr.reason, "candidates" to cr.candidates,
        "candidate_orders" to cr.candidates.mapNotNull { orders[it] }.filter { it.status == "open" }.map(::orderJson),
    )

    private fun productJson(pr: Product) = obj(
        "id" to pr.id, "slug" to pr.id.removePrefix("prd_"), "name" to pr.name, "description" to pr.description,
        "list_paise" to pr.listPaise, "ttl_seconds" to pr.ttlSeconds, "active" to pr.active, "visits" to 0,
        "created_at" to pr.createdAt, "url" to "$url/p/${pr.id}",
    )

    private fun deviceJson(d: Device) = obj("id" to d.id, "name" to d.name, "paired_at" to d.pairedAt, "last_seen_at" to d.lastSeenAt, "revoked_at" to d.revokedAt)

    private fun deliveryJson(d: Delivery) = obj(
        "id" to d.id, "event" to d.event, "attempts" to d.attempts, "max_attempts" to 8, "next_at" to d.nextAt,
        "last_status" to null, "state" to d.state, "blocked" to false,
    )

    companion object {
        private const val PAGE = 20
        private const val SESSION_SECONDS = 30L * 24 * 3600
        private val SELL_MODES = listOf("offline", "website", "android", "ios")
        private val BOUNDS = mapOf(
            "discount_band_paise" to listOf(0L, 500L),
            "reserve_seconds" to listOf(60L, 3600L),
            "hold_seconds" to listOf(0L, 86400L),
            "rest_seconds" to listOf(0L, 86400L),
        )

        /** Listens on 127.0.0.1, on a free port unless [port] is given. */
        fun start(port: Int = 0): AccountServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = AccountServer(http)
            http.createContext("/") { server.handle(it) }
            http.executor = Executors.newFixedThreadPool(4)
            http.start()
            return server
        }
    }
}
