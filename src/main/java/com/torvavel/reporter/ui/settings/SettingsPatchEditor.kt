/*
 * Callback that applies each SettingsPatch it receives by passing it to the view model's edit.
 */
package com.torvavel.reporter.ui.settings

import com.torvavel.reporter.net.SettingsPatch

private class SettingsPatchEditor(private val viewModel: SettingsViewModel) : (SettingsPatch) -> Unit {
    override fun invoke(
        patch: SettingsPatch,
    ) {
        viewModel.edit(patch)
    }
}
