/*
 * Maps a JSON object whose webhook_secret field becomes webhookSecret.
 */
package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebhookSecretResponse(@SerialName("webhook_secret") val webhookSecret: String)
