/*
 * No-argument callback forwarding each invocation to the view model's askToSignOut.
 */
package com.torvavel.reporter.ui.settings

private class SignOutAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.askToSignOut()
    }
}
