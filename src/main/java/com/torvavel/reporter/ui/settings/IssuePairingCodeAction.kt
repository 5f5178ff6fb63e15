/*
 * No-argument callback forwarding each invocation to the view model's issuePairingCode.
 */
package com.torvavel.reporter.ui.settings

private class IssuePairingCodeAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.issuePairingCode()
    }
}
