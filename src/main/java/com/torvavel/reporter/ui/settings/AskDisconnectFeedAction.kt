/*
 * No-argument callback forwarding each invocation to the view model's askToDisconnectFeed.
 */
package com.torvavel.reporter.ui.settings

private class AskDisconnectFeedAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.askToDisconnectFeed()
    }
}
