/*
 * Builds Home's composables and the text for its single feed banner. HomeRoute creates or reuses a
 * HomeViewModel, starts a load, collects its Loaded<HomeState> and passes it to HomeScreen with
 * navigation callbacks. HomeScreen shows a spinner, an error banner or the content, all inside a
 * pull-to-refresh box. The content shows the feed banner, three KPIs, a New link button and one
 * card per event. FeedBanner asks feedBannerText for the banner, which in turn asks noFeedSentence
 * for the no-feed wording.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.torvavel.reporter.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.torvavel.reporter.Rupees
import com.torvavel.reporter.net.JsonFeed
import com.torvavel.reporter.ui.AppDeps
import com.torvavel.reporter.ui.Loaded
import com.torvavel.reporter.ui.Routes
import com.torvavel.reporter.ui.topLevel
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.KpiTone
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.components.MlCard
import com.torvavel.reporter.ui.components.MlEmptyState
import com.torvavel.reporter.ui.components.MlKpi
import com.torvavel.reporter.ui.components.MlSectionHeader
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType
import com.torvavel.reporter.ui.theme.MlScreenPadding

/**
 * Home: KPI row, the primary action and the last ten events. Confirmed today,
 * open links, unplaced. A paused or blocked feed is one plain banner at the top, not a card.
 */
@Composable
fun HomeRoute(deps: AppDeps, nav: NavHostController) {
    // The initializer runs only when this owner has no HomeViewModel yet, so recompositions and
    // configuration changes reuse the same instance and its state.
    val vm: HomeViewModel = viewModel { HomeViewModel(deps.api) }
    // Keyed on Unit, so load runs once each time the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // Each new value in vm.state recomposes this route and HomeScreen.
    val state by vm.state.collectAsState()
    // Each navigation applies topLevel() to its options; the Open KPI leads to the orders route.
    HomeScreen(state, onRefresh = vm::refresh, onNewLink = { nav.navigate(Routes.LINKS) { topLevel() } },
        onUnplaced = { nav.navigate(Routes.UNPLACED) { topLevel() } }, onOpen = { nav.navigate(Routes.ORDERS) { topLevel() } })
}

@Composable
fun HomeScreen(
    state: Loaded<HomeState>,
    onRefresh: () -> Unit,
    onNewLink: () -> Unit,
    onUnplaced: () -> Unit,
    onOpen: () -> Unit,
) {
    // Read once so every branch below draws from the same palette.
    val c = Ml.colors
    // The cast is null for Loading and Problem, so the refresh indicator only shows while Content
    // reports refreshing.
    val loaded = state as? Loaded.Content
    PullToRefreshBox(
        isRefreshing = loaded?.refreshing == true,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        // The scrollable Column gives the pull gesture a nested-scroll source, and the test tag
        // lets UI tests find the screen.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(MlScreenPadding).testTag("screen-home")) {
            when (state) {
                is Loaded.Loading -> CircularProgressIndicator(Modifier.padding(MlSpace.s6), color = c.primary)
                is Loaded.Problem -> MlBanner(BannerKind.DANGER, state.message)
                is Loaded.Content -> {
                    // The HomeState inside Content; each section below reads only from it.
                    val s = state.value

                    // The only feed line Home shows.
                    FeedBanner(feed = s.feed)

                    // KPI row: the day's money before the operational counts.
                    Row(
                        Modifier.fillMaxWidth().padding(top = MlSpace.s3),
                        horizontalArrangement = Arrangement.spacedBy(MlSpace.s2),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each of the three columns has weight 1f, so each KPI gets a third of the
                        // row's width.
                        Column(Modifier.weight(1f)) {
                            // The amount is held in paise, and Rupees.format turns it into the
                            // shown text.
                            MlKpi(Rupees.format(s.confirmedTodayPaise), "Confirmed today", tone = KpiTone.OK)
                        }
                        Column(Modifier.weight(1f)) {
                            // Tapping the count runs onOpen, which HomeRoute points at the orders
                            // route.
                            MlKpi(s.openCount.toString(), "Open", onClick = onOpen)
                        }
                        Column(Modifier.weight(1f)) {
                            // The tone follows the count: 0 gives PLAIN, and 3 gives WARN.
                            MlKpi(
                                s.parkedCount.toString(),
                                "Unplaced",
                                tone = if (s.parkedCount > 0) KpiTone.WARN else KpiTone.PLAIN,
                                onClick = onUnplaced,
                            )
                        }
                    }

                    // The primary action.
                    MlButton(
                        text = "New link",
                        onClick = onNewLink,
                        modifier = Modifier.padding(top = MlSpace.s4),
                    )

                    MlSectionHeader("Last ten events")

                    // An empty list shows the empty state instead of any cards.
                    if (s.events.isEmpty()) {
                        // Never a blank list: an acknowledgement and a direction.
                        MlEmptyState("Nothing has happened yet. Make a link and share it.")
                    } else {
                        // Cards follow the list's order, one per event.
                        s.events.forEach { e ->
                            MlCard {
                                Text(
                                    e.headline,
                                    color = c.fg,
                                    fontSize = MlType.t0,
                                    fontWeight = FontWeight.W600,
                                )
                                // A blank detail, whether empty or only whitespace, drops the
                                // second line, so the card shows just the headline.
                                if (e.detail.isNotBlank()) {
                                    Text(
                                        e.detail,
                                        color = c.muted,
                                        fontSize = MlType.t1,
                                        modifier = Modifier.padding(top = MlSpace.s1),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Decides Home's one feed banner: the first feed trouble, else a no-feed note when Gmail is not
 * confirmed and the phone has never been seen, else null.
 */
fun feedBannerText(feed: JsonFeed, smsFeed: Boolean = true, notificationFeedOn: Boolean = false): FeedBannerText? {
    // Only the first trouble is shown; any later entries wait until it is gone.
    val trouble = feed.trouble.firstOrNull()
    // Headline and fix are joined with a single space to form one sentence.
    if (trouble != null) return FeedBannerText(BannerKind.ATTENTION, trouble.headline + " " + trouble.fix)
    // Both conditions must hold. If gmail is "pending" and the phone has never been seen, the note
    // shows. If the phone has been seen once, the result is null.
    if (feed.gmail != "confirmed" && feed.phoneLastSeenAt == null) {
        // From FeedBanner, smsFeed keeps its default of true, so this is the SMS wording.
        return FeedBannerText(BannerKind.INFO, noFeedSentence(smsFeed, notificationFeedOn))
    }
    return null
}

/**
 * The "no feed connected" line.
 *
 * [smsFeed] offers connecting this phone's SMS; otherwise [notificationFeedOn] selects the
 * "waiting for the first alert" form. The forwarding address it mentions lives in Settings.
 */
fun noFeedSentence(smsFeed: Boolean, notificationFeedOn: Boolean = false): String = when {
    // This branch wins whenever smsFeed is true, whatever notificationFeedOn is.
    smsFeed -> "No feed is connected yet. Connect this phone's SMS in Settings, or forward your bank's emails."
    // This branch is reached only when smsFeed is false and notificationFeedOn is true.
    notificationFeedOn -> "Waiting for the first bank alert from your messages app. You can also forward your bank's emails to the address in Settings."
    else -> "No feed is connected yet. Forward your bank's emails to the address in Settings."
}

/** The one feed line, for Home. Shows nothing when the feed is healthy. */
@Composable
private fun FeedBanner(feed: JsonFeed) {
    // Notification access is not consulted here; it stays off for each feed.
    val notificationFeedOn = remember(feed) { false }
    // A null result returns early, so nothing is drawn when there is no trouble and a feed is
    // known.
    val banner = feedBannerText(feed, notificationFeedOn = notificationFeedOn) ?: return
    // The kind decides the banner's styling: ATTENTION for a trouble, INFO for the no-feed note.
    MlBanner(banner.kind, banner.text)
}
