/*
 * Posts pairing, report batches and checkout-intent requests through the injected HttpTransport
 * and turns every reply into an outcome value instead of throwing. Any exception from the
 * transport becomes an outcome with status 0. A success body that fails to parse becomes a failure
 * or a retry rather than an error. Report and intent calls send the token as "Device <token>";
 * pairing sends no headers.
 */
package com.torvavel.reporter

import org.json.JSONException

/**
 * Talks to the device endpoints with an injected transport, so every
 * response - success or failure - maps to an outcome a test can assert on.
 */
class ApiClient(
    private val transport: HttpTransport,
    private val baseUrl: String = Config.BASE_URL,
) {
    fun pair(code: String, deviceName: String): PairOutcome {
        // The device name is cut to 64 characters before encoding, so a longer name is sent
        // shortened rather than rejected.
        val body = Wire.encodePair(code, deviceName.take(Config.MAX_DEVICE_NAME_CHARS))
        val resp = try {
            transport.post(
                url = "$baseUrl/v1/devices/pair",
                headers = emptyMap(),
                body = body,
            )
        } catch (e: Exception) {
            // Status 0 marks a call that got no HTTP response; the exception's simple class name
            // stands in as the error text.
            return PairOutcome.Failed(0, e.javaClass.simpleName)
        }
        return when (resp.code) {
            200 -> try {
                val parsed = Wire.decodePair(resp.body)
                PairOutcome.Ok(parsed.deviceToken, parsed.tenantName)
            } catch (e: JSONException) {
                PairOutcome.Failed(200, "unreadable_response")
            }
            // When the body carries no retry-after value, 60 is used.
            429 -> PairOutcome.RateLimited(Wire.retryAfterOf(resp.body) ?: 60)
            else -> PairOutcome.Failed(resp.code, Wire.errorOf(resp.body))
        }
    }

    fun report(token: String, entries: List<OutboxEntry>): ReportOutcome {
        val resp = try {
            transport.post(
                url = "$baseUrl/v1/reports",
                headers = mapOf("Authorization" to "Device $token"),
                body = Wire.encodeReports(entries),
            )
        } catch (e: Exception) {
            // A network failure is a Retry with no hint, so Delivery stops draining and keeps the
            // batch queued.
            return ReportOutcome.Retry(0, null)
        }
        return when (resp.code) {
            200 -> try {
                ReportOutcome.Ok(Wire.decodeReportResponse(resp.body))
            } catch (e: JSONException) {
                // An unreadable 200 is treated as transient; the queue retries later.
                ReportOutcome.Retry(200, null)
            }
            401 -> ReportOutcome.Unauthorized
            // Delivery deletes a Dropped batch, so a 400 discards every row that was sent.
            400 -> ReportOutcome.Dropped(Wire.errorOf(resp.body))
            else -> ReportOutcome.Retry(resp.code, Wire.retryAfterOf(resp.body))
        }
    }

    /**
     * Start a checkout for [amountPaise]. A [DeviceIntentOutcome.Ok] is the only
     * outcome that carries an order, pay URL and QR.
     */
    fun createDeviceIntent(
        token: String,
        amountPaise: Long,
        description: String?,
    ): DeviceIntentOutcome {
        val resp = try {
            transport.post(
                url = "$baseUrl/v1/device/intents",
                headers = mapOf("Authorization" to "Device $token"),
                body = Wire.encodeDeviceIntent(amountPaise, description),
            )
        } catch (e: Exception) {
            return DeviceIntentOutcome.Failed(0, e.javaClass.simpleName)
        }
        return when (resp.code) {
            // Only 201 counts as success here, so a 200 from this endpoint falls to Failed.
            201 -> try {
                val parsed = Wire.decodeDeviceIntent(resp.body)
                DeviceIntentOutcome.Ok(
                    parsed.intentId,
                    parsed.orderId,
                    parsed.payUrl,
                    parsed.qrUrl,
                    parsed.expiresAt,
                )
            } catch (e: JSONException) {
                DeviceIntentOutcome.Failed(201, "unreadable_response")
            }
            401 -> DeviceIntentOutcome.Unauthorized
            // As in pair, a missing retry-after value defaults to 60.
            429 -> DeviceIntentOutcome.RateLimited(Wire.retryAfterOf(resp.body) ?: 60)
            else -> DeviceIntentOutcome.Failed(resp.code, Wire.errorOf(resp.body))
        }
    }
}
