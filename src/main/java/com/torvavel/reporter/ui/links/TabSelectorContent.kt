/*
 * Shows two Material tabs backed by the shared MutableIntState, with 0 for Link and 1 for Payment.
 * Clicking a tab writes its index.
 */
package com.torvavel.reporter.ui.links

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/** The two-tab selector. */
private class TabSelectorContent(
    private val tab: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A tab is selected only when the state equals its index, so any value other than 0 or 1
        // highlights neither tab.
        Tab(
            selected = tab.intValue == 0,
            onClick = { tab.intValue = 0 },
            text = { androidx.compose.material3.Text("Link") },
        )
        Tab(
            selected = tab.intValue == 1,
            onClick = { tab.intValue = 1 },
            text = { androidx.compose.material3.Text("Payment") },
        )
    }
}
