package com.torvavel.reporter.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Settings as returned by the server. The raw webhook secret is never here — only whether one is stored. */
@Serializable
data class SettingsResponse(
    val settings: SettingsPatch,
    @SerialName("has_webhook_secret") val hasWebhookSecret: Boolean = false,
    val bounds: Map<String, List<Long>> = emptyMap(),
)
