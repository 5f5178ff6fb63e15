/*
 * No-argument callback forwarding each invocation to the view model's askToDeleteAccount.
 */
package com.torvavel.reporter.ui.settings

private class DeleteAccountAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.askToDeleteAccount()
    }
}
