/*
 * Same as MintAskAction: each Mint given goes unchanged to askToMint.
 */
package com.torvavel.reporter.ui.settings

private class MintAskAction2(private val viewModel: SettingsViewModel) : (Mint) -> Unit {
    override fun invoke(
        it: Mint,
    ) {
        viewModel.askToMint(it)
    }
}
