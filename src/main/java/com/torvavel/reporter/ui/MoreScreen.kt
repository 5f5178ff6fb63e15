/*
 * Renders the More tab as a scrolling column of tappable cards, one for each item in MORE_ENTRIES.
 * Each card hands its entry's route to the caller's onOpen callback, so the actual navigation
 * happens outside this screen.
 */
package com.torvavel.reporter.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.torvavel.reporter.ui.components.MlCard
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType
import com.torvavel.reporter.ui.theme.MlScreenPadding

/**
 * The More tab: each entry is shown as an MlCard with a label and blurb, and
 * tapping it opens the entry's route.
 */
@Composable
fun MoreScreen(onOpen: (route: String) -> Unit) {
    val colors = Ml.colors
    // verticalScroll comes before padding, so the padding sits inside the scrolled area and moves
    // with the cards; the "screen-more" tag lets UI tests find this column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(MlScreenPadding)
            .testTag("screen-more"),
    ) {
        // Cards follow MORE_ENTRIES iteration order; an empty list leaves only the padded, empty
        // column.
        MORE_ENTRIES.forEach { entry ->
            MlCard(onClick = { onOpen(entry.route) }) {
                Text(entry.label, color = colors.fg, fontSize = MlType.t1, fontWeight = FontWeight.W600)
                // The blurb sits below the label, set apart by the muted colour, the smaller t_1
                // size and an s1 top gap.
                Text(
                    entry.blurb,
                    color = colors.muted,
                    fontSize = MlType.t_1,
                    modifier = Modifier.padding(top = MlSpace.s1),
                )
            }
        }
    }
}
