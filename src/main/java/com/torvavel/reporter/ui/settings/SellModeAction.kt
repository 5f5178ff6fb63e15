/*
 * Callback passing its string argument unchanged to the view model's setSellMode.
 */
package com.torvavel.reporter.ui.settings

private class SellModeAction(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(
        it: String,
    ) {
        viewModel.setSellMode(it)
    }
}
