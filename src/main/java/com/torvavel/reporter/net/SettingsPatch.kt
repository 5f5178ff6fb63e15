/*
 * Holds payee details, a discount band in paise, durations in seconds and optional notification
 * settings as one serializable object with snake_case JSON keys.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The first seven fields have no defaults, so decoding fails if any is missing; the last three
 * default to null, null and 1.
 */
@Serializable
data class SettingsPatch(
    @SerialName("payee_vpa") val payeeVpa: String,
    @SerialName("payee_name") val payeeName: String,
    @SerialName("discount_band_paise") val discountBandPaise: Long,
    @SerialName("reserve_seconds") val reserveSeconds: Long,
    @SerialName("hold_seconds") val holdSeconds: Long,
    @SerialName("rest_seconds") val restSeconds: Long,
    @SerialName("late_policy") val latePolicy: String,
    @SerialName("webhook_url") val webhookUrl: String? = null,
    @SerialName("success_redirect_url") val successRedirectUrl: String? = null,
    @SerialName("notify_email") val notifyEmail: Int = 1,
)
