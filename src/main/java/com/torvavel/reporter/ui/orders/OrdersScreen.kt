/*
 * Two tabs share one list screen: each route builds its own OrdersViewModel under a separate key
 * with a feed flag, starts a load and hands the model to OrdersScreen. OrdersScreen collects the
 * model's state and draws a spinner, an error banner or the loaded list, depending on which Loaded
 * case is current. Pull-to-refresh calls refresh, nearing the list's end calls loadMore, filter
 * chips call setFilter and the toast host reports back through toastShown. Each row is drawn by
 * OrderRow, and a tap passes the order's intentId up to the route, which navigates to the detail
 * screen.
 */
package com.torvavel.reporter.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.torvavel.reporter.net.JsonOrder
import com.torvavel.reporter.ui.AppDeps
import com.torvavel.reporter.ui.Loaded
import com.torvavel.reporter.ui.Routes
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlAmount
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlCard
import com.torvavel.reporter.ui.components.MlEvidenceBadge
import com.torvavel.reporter.ui.components.MlPill
import com.torvavel.reporter.ui.components.MlToastHost
import com.torvavel.reporter.ui.components.orderPill
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType
import com.torvavel.reporter.ui.theme.MlScreenPadding

/**
 * The orders tab: loads the orders feed and opens an order's detail on tap.
 */
@Composable
fun OrdersRoute(deps: AppDeps, nav: NavHostController) {
    // The key keeps the orders and payments models apart in the same ViewModel store, so each tab
    // keeps its own list, filter and paging; the factory lambda runs only when no model exists yet
    // under that key.
    val model: OrdersViewModel =
        viewModel(key = "orders") {
            OrdersViewModel(deps.api, feed = false)
        }
    // Keyed on Unit, this runs once each time the route enters composition, so coming back to the
    // tab calls load again on the surviving model.
    LaunchedEffect(Unit) { model.load() }
    OrdersScreen(
        vm = model,
        feed = false,
        tag = "screen-orders",
        onOpen = { nav.navigate(Routes.orderDetail(it)) },
    )
}

/**
 * The payments tab: the same screen over the payments feed.
 */
@Composable
fun PaymentsRoute(deps: AppDeps, nav: NavHostController) {
    val model: OrdersViewModel =
        viewModel(key = "payments") {
            // The same flag goes to the screen below, where it hides the filter row and picks the
            // empty-list text.
            OrdersViewModel(deps.api, feed = true)
        }
    LaunchedEffect(Unit) { model.load() }
    OrdersScreen(
        vm = model,
        feed = true,
        tag = "screen-payments",
        onOpen = { nav.navigate(Routes.orderDetail(it)) },
    )
}

/**
 * Renders an orders feed: pull-to-refresh, paging, a problem banner and the
 * toast host.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersScreen(
    vm: OrdersViewModel,
    feed: Boolean,
    tag: String,
    onOpen: (String) -> Unit,
) {
    val colors = Ml.colors
    // The screen recomposes on every state the model emits; later code casts explicitly because a
    // delegated property cannot be smart-cast.
    val state by vm.state.collectAsState()
    val listState = rememberLazyListState()

    // Infinite scroll: when the last visible row is within three items of
    // the end, pull the next page.
    val content = state as? Loaded.Content<OrdersState>
    // derivedStateOf reads layout info on every scroll but only notifies readers when the boolean
    // flips. For example, with 20 items and index 17 last visible, 17 >= 17 is true. Before any
    // layout, total is 0 and lastVisible is 0, so 0 >= -3 is true.
    val nearEnd by remember {
        derivedStateOf {
            val total = listState.layoutInfo.totalItemsCount
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisible >= total - 3
        }
    }
    val orderCount = content?.value?.orders?.size
    // Restarting on orderCount as well as nearEnd lets a page that is too short to push the list's
    // end off screen trigger the next page; keyed on nearEnd alone, the effect would not run again
    // while the value stayed true.
    LaunchedEffect(nearEnd, orderCount) {
        if (nearEnd) vm.loadMore()
    }

    // The refresh indicator only shows for Content that is refreshing, so a refresh that starts
    // from Loading or Problem shows no indicator here.
    PullToRefreshBox(
        isRefreshing = content?.refreshing == true,
        onRefresh = vm::refresh,
        modifier = Modifier.fillMaxSize().testTag(tag),
    ) {
        when (state) {
            is Loaded.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = colors.primary)
            }

            is Loaded.Problem ->
                // Error banner; pull-to-refresh retries.
                Column(
                    modifier = Modifier.padding(MlSpace.s4),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    MlBanner(BannerKind.DANGER, (state as Loaded.Problem).message)
                }

            is Loaded.Content -> {
                val value = (state as Loaded.Content<OrdersState>).value
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = MlScreenPadding,
                ) {
                    // The chips and the count row exist only on the orders feed; the payments list
                    // starts straight with its rows.
                    if (!feed) {
                        item {
                            // The status filters; each starts its list from the first page.
                            Row(
                                Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(MlSpace.s2),
                            ) {
                                // Each entry pairs a status with a label; a null status is written
                                // as "all" in the test tag.
                                ORDER_FILTERS.forEach { (status, label) ->
                                    FilterChip(
                                        selected = value.filter == status,
                                        onClick = { vm.setFilter(status) },
                                        label = { Text(label) },
                                        modifier = Modifier.testTag("filter-${status ?: "all"}"),
                                    )
                                }
                            }
                            // The count is the number of rows loaded so far, so it grows as pages
                            // append.
                            Text(
                                "${value.orders.size} orders",
                                color = colors.muted,
                                fontSize = MlType.t_1,
                                modifier = Modifier.padding(bottom = MlSpace.s2),
                            )
                        }
                    }
                    // The empty message appears below the filter row, so a filter that matches
                    // nothing still leaves the chips reachable.
                    if (value.orders.isEmpty()) {
                        item {
                            Text(if (feed) "No payments yet." else "No orders yet.")
                        }
                    }
                    // Keying rows by intentId keeps scroll position and item state stable as pages
                    // append; LazyColumn requires these keys to be unique.
                    items(value.orders, key = { it.intentId }) { order ->
                        OrderRow(order) { onOpen(order.intentId) }
                    }
                    // A footer spinner shows while a further page is in flight.
                    if (value.loadingMore) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(MlSpace.s4), Alignment.Center) {
                                CircularProgressIndicator(color = colors.primary)
                            }
                        }
                    }
                }
                // The toast host sits inside the refresh box after the list and is handed
                // toastShown to acknowledge the current toast.
                MlToastHost(value.toast, vm::toastShown)
            }
        }
    }
}

/**
 * One order row: id, description, amount, status pill and evidence badge.
 */
@Composable
internal fun OrderRow(order: JsonOrder, onOpen: () -> Unit) {
    val colors = Ml.colors
    MlCard(onClick = onOpen) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MlSpace.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The visible title is orderId, while the tap handler passed from the screen
                // reports intentId.
                Text(order.orderId, color = colors.fg, fontSize = MlType.t1, fontWeight = FontWeight.W600)
                // A null, empty or whitespace-only description leaves no gap under the title.
                if (!order.description.isNullOrBlank()) {
                    Text(
                        order.description,
                        color = colors.muted,
                        fontSize = MlType.t_1,
                        modifier = Modifier.padding(top = MlSpace.s1),
                    )
                }
            }
            // The paid amount wins when present; if paidPaise is null the list price is shown
            // instead.
            MlAmount(order.paidPaise ?: order.listPaise)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = MlSpace.s2),
            horizontalArrangement = Arrangement.spacedBy(MlSpace.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MlPill(orderPill(order.status))
            // The badge receives both the evidence value and the late flag.
            MlEvidenceBadge(order.evidence, order.late)
        }
    }
}
