/*
 * Holds everything the settings screen shows as one immutable snapshot, which SettingsViewModel
 * replaces with edited copies. Server data sits beside pending confirmations, the shown-once
 * secret, a toast and busy, which names the running action. Dirty marks that settings is an
 * unsaved local draft.
 */
package com.torvavel.reporter.ui.settings

import com.torvavel.reporter.net.JsonDelivery
import com.torvavel.reporter.net.JsonDevice
import com.torvavel.reporter.net.JsonSession
import com.torvavel.reporter.net.JsonTenant
import com.torvavel.reporter.net.PairingCodeResponse
import com.torvavel.reporter.net.SettingsPatch

data class SettingsState(
    val settings: SettingsPatch,
    val bounds: Map<String, List<Long>>,
    val hasWebhookSecret: Boolean,
    val tenant: JsonTenant?,
    val devices: List<JsonDevice>,
    val sessions: List<JsonSession>,
    val deliveries: List<JsonDelivery>,
    // A value to show once, together with its warning.
    val secret: ShownOnce? = null,
    val pairingCode: PairingCodeResponse? = null,
    val toast: String? = null,
    val errors: List<String> = emptyList(),
    val revokingDevice: JsonDevice? = null,
    val revokingSession: JsonSession? = null,
    val minting: Mint? = null,
    val disconnectingFeed: Boolean = false,
    val busy: String? = null,
    val dirty: Boolean = false,
)
