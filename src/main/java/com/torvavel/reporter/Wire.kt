package com.torvavel.reporter

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The device API's JSON bodies, snake_case like the app API. Every decode throws
 * [JSONException] on a body it cannot read; [ApiClient] maps that to an outcome.
 */
object Wire {
    fun encodePair(code: String, deviceName: String): String =
        JSONObject().put("code", code).put("device_name", deviceName).toString()

    @Throws(JSONException::class)
    fun decodePair(body: String): PairResponse {
        val o = JSONObject(body)
        return PairResponse(o.getString("device_token"), o.getString("tenant_name"))
    }

    fun encodeReports(entries: List<OutboxEntry>): String {
        val messages = JSONArray()
        for (e in entries) {
            messages.put(
                JSONObject().put("sender", e.sender).put("body", e.body).put("received_at_ms", e.receivedAtMs),
            )
        }
        return JSONObject().put("messages", messages).toString()
    }

    /** One result per message, in the order sent; an unknown status is kept as [ReportResult.Unknown]. */
    @Throws(JSONException::class)
    fun decodeReportResponse(body: String): ReportResponse {
        val o = JSONObject(body)
        val items = o.getJSONArray("results")
        val results = (0 until items.length()).map { i ->
            val r = items.getJSONObject(i)
            when (val status = r.getString("status")) {
                "matched" -> ReportResult.Matched(
                    rrn = r.getString("rrn"),
                    intentId = r.getString("intent_id"),
                    orderId = r.optStringOrNull("order_id"),
                    paidPaise = if (r.isNull("paid_paise")) null else r.getLong("paid_paise"),
                )
                "parked" -> ReportResult.Parked(r.getString("rrn"), r.getString("reason"))
                "rejected" -> ReportResult.Rejected
                "wrong_account" -> ReportResult.WrongAccount
                "duplicate" -> ReportResult.Duplicate(r.getString("rrn"))
                else -> ReportResult.Unknown(status)
            }
        }
        return ReportResponse(o.getInt("accepted"), o.getInt("rejected"), results)
    }

    fun encodeDeviceIntent(amountPaise: Long, description: String?): String =
        JSONObject().put("amount_paise", amountPaise).apply { description?.let { put("description", it) } }.toString()

    @Throws(JSONException::class)
    fun decodeDeviceIntent(body: String): DeviceIntentOutcome.Ok {
        val o = JSONObject(body)
        return DeviceIntentOutcome.Ok(
            intentId = o.getString("intent_id"),
            orderId = o.getString("order_id"),
            payUrl = o.getString("pay_url"),
            qrUrl = o.getString("qr_url"),
            expiresAt = o.getLong("expires_at"),
        )
    }

    /** The `error` of an error body, or null when there is none or the body is not JSON. */
    fun errorOf(body: String): String? =
        runCatching { JSONObject(body).optStringOrNull("error") }.getOrNull()

    /** The `retry_after_seconds` of an error body, or null when absent or unreadable. */
    fun retryAfterOf(body: String): Int? =
        runCatching { JSONObject(body).let { if (it.has("retry_after_seconds")) it.getInt("retry_after_seconds") else null } }
            .getOrNull()

    private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
}
