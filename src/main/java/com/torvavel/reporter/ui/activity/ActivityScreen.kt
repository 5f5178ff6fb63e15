/*
 * Shows the activity feed: the route gets a view model keyed "activity", starts its first load and
 * passes the model to the screen. The screen draws whichever Loaded state the model's state holds:
 * a centred spinner for Loading, a danger banner for Problem, or one card per item for Content.
 * Pull-to-refresh calls the model's refresh. The refresh indicator and the toast host both depend
 * on Content state, so neither appears while loading or after a problem.
 */
package com.torvavel.reporter.ui.activity

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import com.torvavel.reporter.net.ActivityItem
import com.torvavel.reporter.ui.AppDeps
import com.torvavel.reporter.ui.Loaded
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlCard
import com.torvavel.reporter.ui.components.MlEmptyState
import com.torvavel.reporter.ui.components.MlSourceGlyph
import com.torvavel.reporter.ui.components.MlToastHost
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlPalette
import com.torvavel.reporter.ui.theme.MlType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlScreenPadding

/** Route composable: obtains the activity view model, starts its first load and shows the screen. */
@Composable
fun ActivityRoute(deps: AppDeps) {
    // The factory lambda runs only when the owning store has no model under this key, so
    // recompositions reuse the same instance and its state.
    val vm = viewModel(key = "activity") { ActivityViewModel(deps.api) }
    // The Unit key makes load run once each time the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    ActivityScreen(vm)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityScreen(vm: ActivityViewModel) {
    val palette = Ml.colors
    val loaded by vm.state.collectAsState()
    val content = loaded as? Loaded.Content
    // Loading and Problem give a null content, which yields false here, so the pull indicator
    // stays hidden outside Content.
    val refreshing = content?.refreshing == true

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = vm::refresh,
        modifier = Modifier.fillMaxSize().testTag("screen-activity"),
    ) {
        // PullToRefreshBox reacts to nested scroll from its child, so making the column scrollable
        // lets the pull gesture reach it even when the list is short.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(MlScreenPadding),
        ) {
            // Binding the state to current smart-casts each branch, so message and value can be
            // read directly.
            when (val current = loaded) {
                is Loaded.Loading -> Box(Modifier.fillMaxWidth().padding(MlSpace.s6), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = palette.primary)
                }
                is Loaded.Problem -> MlBanner(BannerKind.DANGER, current.message)
                is Loaded.Content -> {
                    val activity = current.value
                    // With no items, the empty state is shown and the loop below draws nothing.
                    if (activity.items.isEmpty()) MlEmptyState(text = "Nothing has happened yet.")
                    activity.items.forEach { item ->
                        MlCard {
                            activityItemContent(item, palette)
                        }
                    }
                }
            }
        }
        // onShown reports back through toastShown once the toast has been displayed.
        content?.let { shown ->
            MlToastHost(toast = shown.value.toast, onShown = vm::toastShown)
        }
    }
}

/** One event: its source glyph, headline, optional detail and when it happened. */
@Composable
private fun activityItemContent(item: ActivityItem, palette: MlPalette) {
    Row(verticalAlignment = Alignment.Top) {
        MlSourceGlyph(item.kind)
        // at is multiplied by 1000L as a Long, so at = 90 becomes 90000 ms. The formatter is
        // rebuilt on each composition and uses the device's default locale and time zone.
        Column {
            Text(item.headline, color = palette.fg, fontSize = MlType.t0, fontWeight = FontWeight.W600)
            // Detail that is empty or only whitespace is left out rather than drawn as a blank
            // line.
            if (item.detail.isNotBlank()) Text(item.detail, color = palette.muted, fontSize = MlType.t0)
            // Times arrive in epoch seconds.
            Text(
                SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date(item.at * 1000L)),
                color = palette.muted,
                fontSize = MlType.t_1,
            )
        }
    }
}
