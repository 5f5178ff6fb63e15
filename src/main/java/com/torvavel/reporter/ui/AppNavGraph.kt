/*
 * Builds the navigation host that maps route strings to screen composables and hands the shared
 * AppDeps to each screen. Navigation starts at Routes.HOME. The order-detail destination takes its
 * key as a string path argument.
 */
package com.torvavel.reporter.ui

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.compose.foundation.layout.PaddingValues
import com.torvavel.reporter.ui.activity.ActivityRoute
import com.torvavel.reporter.ui.home.HomeRoute
import com.torvavel.reporter.ui.links.LinksRoute
import com.torvavel.reporter.ui.orders.OrderSheetRoute
import com.torvavel.reporter.ui.orders.OrdersRoute
import com.torvavel.reporter.ui.orders.PaymentsRoute
import com.torvavel.reporter.ui.settings.SettingsRoute
import com.torvavel.reporter.ui.unplaced.UnplacedRoute

/**
 * Route table: the app's screens, the order-panel sheet and More.
 * [CredentialSync] runs alongside the graph for the current session.
 */
@Composable
fun AppNavGraph(
    nav: NavHostController,
    deps: AppDeps,
    padding: PaddingValues,
) {
    // CredentialSync is called outside NavHost, so it stays composed while the current destination
    // changes.
    CredentialSync(deps.session)

    NavHost(
        navController = nav,
        startDestination = Routes.HOME,
        // Apply the outer padding and consume those insets so nested
        // Scaffolds don't add them a second time.
        modifier = Modifier
            .padding(padding)
            .consumeWindowInsets(padding),
    ) {
        // Home, Orders and Payments receive the controller as well as deps. Links, Unplaced,
        // Activity and Settings receive deps only.
        composable(Routes.HOME) { HomeRoute(deps, nav) }
        composable(Routes.ORDERS) { OrdersRoute(deps, nav) }
        composable(Routes.PAYMENTS) { PaymentsRoute(deps, nav) }
        composable(Routes.LINKS) { LinksRoute(deps) }
        composable(Routes.UNPLACED) { UnplacedRoute(deps) }
        // The argument name "intentId" has to match the placeholder in Routes.ORDER_DETAIL. If the
        // value is absent, orEmpty() passes an empty string to OrderSheetRoute rather than null.
        composable(
            route = Routes.ORDER_DETAIL,
            arguments = listOf(navArgument("intentId") { type = NavType.StringType }),
        ) { entry ->
            OrderSheetRoute(deps, entry.arguments?.getString("intentId").orEmpty())
        }
        composable(Routes.ACTIVITY) { ActivityRoute(deps) }
        composable(Routes.SETTINGS) { SettingsRoute(deps) }
        composable(Routes.MORE) {
            // MoreScreen returns a route string that is navigated to directly. Any route it offers
            // must be registered in this graph, or navigate throws.
            MoreScreen(onOpen = { nav.navigate(it) })
        }
    }
}
