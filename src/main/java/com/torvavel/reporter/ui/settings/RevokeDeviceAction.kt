/*
 * Callback taking a JsonDevice and handing it, unchanged, to askToRevokeDevice on the settings
 * view model.
 */
package com.torvavel.reporter.ui.settings

import com.torvavel.reporter.net.JsonDevice

private class RevokeDeviceAction(private val viewModel: SettingsViewModel) : (JsonDevice) -> Unit {
    override fun invoke(
        device: JsonDevice,
    ) {
        viewModel.askToRevokeDevice(device)
    }
}
