package com.torvavel.reporter.ui

import androidx.navigation.NavOptionsBuilder
import com.torvavel.reporter.R

/** Navigation routes. */
object Routes {
    const val HOME = "home"
    const val ORDERS = "orders"
    const val ORDER_DETAIL = "orders/{intentId}"
    const val LINKS = "links"
    const val UNPLACED = "unplaced"
    /** More: the door to the screens without a tab of their own. */
    const val MORE = "more"
    const val PAYMENTS = "payments"
    const val ACTIVITY = "activity"
    const val SETTINGS = "settings"

    /**
     * This fills the intentId slot of ORDER_DETAIL, so an id of "42" gives "orders/42".
     */
    fun orderDetail(intentId: String) = "orders/$intentId"
}

/** The five tabs of the bottom bar. */
val TABS = listOf(
    Tab(Routes.HOME, "Home", R.drawable.ic_tab_home),
    Tab(Routes.ORDERS, "Orders", R.drawable.ic_tab_orders),
    Tab(Routes.LINKS, "Links", R.drawable.ic_tab_links),
    Tab(Routes.UNPLACED, "Unplaced", R.drawable.ic_tab_unplaced),
    Tab(Routes.MORE, "More", R.drawable.ic_tab_more),
)

/** More's rows: the screens that have no tab. */
val MORE_ENTRIES = listOf(
    MoreEntry(Routes.PAYMENTS, "Payments", "Confirmed, newest first"),
    MoreEntry(Routes.ACTIVITY, "Activity", "Everything that happened"),
    MoreEntry(Routes.SETTINGS, "Settings", "Feeds, keys, webhooks"),
)

/** The routes a notification may open: every tab and every More row. */
val NOTIFIABLE = (TABS.map { it.route } + MORE_ENTRIES.map { it.route }).toSet()

/**
 * Every top-level door is a single stop: re-selecting one moves to it instead
 * of growing the stack, and each tab keeps its own stack across switches.
 */
fun NavOptionsBuilder.topLevel() {
    // This pops back to Home while saving the popped tab's state, so Home stays the floor and
    // switching never piles up entries.
    popUpTo(Routes.HOME) { saveState = true }
    launchSingleTop = true
    // This brings back the state saved when this tab was last left.
    restoreState = true
}
