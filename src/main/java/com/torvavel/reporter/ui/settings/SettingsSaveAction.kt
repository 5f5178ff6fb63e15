/*
 * No-argument callback forwarding each invocation to the view model's save.
 */
package com.torvavel.reporter.ui.settings

private class SettingsSaveAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
