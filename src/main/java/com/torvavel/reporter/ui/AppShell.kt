/*
 * Draws the signed-in screen frame: a Scaffold whose bottom navigation bar has one item per entry
 * of TABS, with the screen content above it. The selected item comes from the navigation
 * controller's current back stack entry, so the bar follows any navigation, not just taps on it.
 * Tapping an item navigates to that tab's route.
 */
package com.torvavel.reporter.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace

/**
 * The signed-in frame: [content] above the bottom bar of [TABS]. The Unplaced tab wears
 * [unplacedCount] as a badge while it is above zero; a tab is a [topLevel] move.
 */
@Composable
fun AppShell(
    nav: NavHostController,
    unplacedCount: Int,
    content: @Composable (PaddingValues) -> Unit,
) {
    val colors = Ml.colors
    // Collected as state so the bar recomposes when the back stack changes. Before the first
    // destination the route is null, and no tab is selected.
    val entry by nav.currentBackStackEntryAsState()
    val current = entry?.destination?.route
    Scaffold(
        containerColor = colors.bg,
        bottomBar = {
            NavigationBar(containerColor = colors.surface) {
                // Each item is tagged with tab- plus its route, so tests can find it by route.
                TABS.forEach { tab ->
                    NavigationBarItem(
                        selected = current == tab.route,
                        onClick = { nav.navigate(tab.route) { topLevel() } },
                        icon = {
                            BadgedBox(
                                badge = {
                                    if (tab.route == Routes.UNPLACED && unplacedCount > 0) {
                                        // Only the Unplaced tab gets a badge, and only for a
                                        // positive count: 0 shows nothing, while 7 shows a badge
                                        // reading 7.
                                        Badge(Modifier.testTag("unplaced-badge")) { Text("$unplacedCount") }
                                    }
                                },
                            ) {
                                // An unspecified tint draws the icon in its own colours. The label
                                // below names the tab, so the icon carries no description.
                                Icon(painterResource(tab.icon), contentDescription = null, Modifier.size(MlSpace.s5), tint = Color.Unspecified)
                            }
                        },
                        label = { Text(tab.label) },
                        modifier = Modifier.testTag("tab-${tab.route}"),
                        colors = NavigationBarItemDefaults.colors(
                            selectedTextColor = colors.primary,
                            unselectedTextColor = colors.muted,
                            indicatorColor = colors.surface2,
                        ),
                    )
                }
            }
        },
        content = content,
    )
}
