/*
 * Callback passing its string argument unchanged to the view model's replay.
 */
package com.torvavel.reporter.ui.settings

private class ReplayAction(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(
        it: String,
    ) {
        viewModel.replay(it)
    }
}
