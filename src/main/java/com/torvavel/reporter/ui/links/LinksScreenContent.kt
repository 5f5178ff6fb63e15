/*
 * Renders the links screen body inside a scrolling column. It shows a spinner while loading, a
 * danger banner on a problem, and, once content arrives, an optional result card, a two-tab form
 * for one-off or reusable links, and the list of reusable links. The form fields mirror the oneOff
 * and product states, and each edit sends a copied form back to the view model, which holds the
 * form state. The caller owns the selected tab through tabIndex. The toast host sits outside the
 * column and reads the content parameter, not state.
 */
package com.torvavel.reporter.ui.links

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torvavel.reporter.ui.Loaded
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.components.MlCard
import com.torvavel.reporter.ui.components.MlDivider
import com.torvavel.reporter.ui.components.MlEmptyState
import com.torvavel.reporter.ui.components.MlSectionHeader
import com.torvavel.reporter.ui.components.MlTextField
import com.torvavel.reporter.ui.components.MlToastHost
import com.torvavel.reporter.ui.theme.MlPalette
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlScreenPadding

/** Body of the pull-to-refresh box on the links screen. */
@Composable
internal fun BoxScope.LinksScreenContent(
    content: Loaded.Content<LinksState>?,
    vm: LinksViewModel,
    palette: MlPalette,
    oneOff: State<OneOffForm>,
    product: State<ProductForm>,
    onCopy: (String) -> Unit,
    onShare: (Long, String?, String) -> Unit,
    state: State<Loaded<LinksState>>,
    tabIndex: MutableIntState,
) {
    // imePadding comes before verticalScroll, so the scroll viewport shrinks above the keyboard
    // and lower fields can still be scrolled into view. Padding comes after it, so the padding
    // scrolls with the content.
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(MlScreenPadding)) {
        // The body is driven by state. The content parameter feeds only the toast host at
        // the bottom.
        val loaded = state.value
        when (loaded) {
            is Loaded.Loading -> {
                // The spinner is centred in a full-width, padded box rather than filling the
                // column.
                Box(Modifier.fillMaxWidth().padding(MlSpace.s6), Alignment.Center) {
                    CircularProgressIndicator(color = palette.primary)
                }
            }

            is Loaded.Problem -> {
                MlBanner(BannerKind.DANGER, loaded.message)
            }

            is Loaded.Content -> {
                val s = loaded.value
                // The result card renders only when s.result is non-null, and it sits above the
                // tabs whichever tab is selected.
                s.result?.let { result ->
                    MlCard(Modifier.testTag("link-result")) {
                        // LinkReadyContent(...) returns something that is invoked with the card's
                        // receiver (this), so its output is composed inside the card.
                        LinkReadyContent(result, palette, vm, onCopy, onShare)(this)
                    }
                }
                TabRow(
                    selectedTabIndex = tabIndex.intValue,
                    containerColor = palette.surface,
                    contentColor = palette.primary,
                ) {
                    // The list position decides each tab's index: 0 is the one-off form and 1 is
                    // the reusable form. The check below relies on this order, so reordering the
                    // labels means changing that branch too.
                    listOf("Create payment link", "My reusable links").forEachIndexed { i, label ->
                        Tab(
                            selected = tabIndex.intValue == i,
                            onClick = { tabIndex.intValue = i },
                            text = { Text(label) },
                        )
                    }
                }
                // Any index other than 0 shows the reusable-link form.
                if (tabIndex.intValue == 0) {
                    val f = oneOff.value
                    // Each error string gets its own banner above the fields, and an empty list
                    // shows none.
                    f.errors.forEach { err -> MlBanner(BannerKind.DANGER, err) }
                    // Change handlers copy oneOff.value read at event time, not the f captured at
                    // composition. Each edit therefore builds on the newest form, even if another
                    // field changed before this recomposition.
                    MlTextField(
                        label = "Amount",
                        value = f.amount,
                        onValueChange = { vm.onOneOff(oneOff.value.copy(amount = it)) },
                        supportingText = "In rupees, like 499 or 499.50.",
                        required = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.testTag("oneoff-amount"),
                    )
                    MlTextField(
                        label = "What's it for?",
                        value = f.description,
                        onValueChange = { vm.onOneOff(oneOff.value.copy(description = it)) },
                        supportingText = "Optional. Your customer sees this.",
                    )
                    MlTextField(
                        label = "Your reference",
                        value = f.orderId,
                        onValueChange = { vm.onOneOff(oneOff.value.copy(orderId = it)) },
                        supportingText = "Optional. Your own order number, if you keep one.",
                    )
                    MlTextField(
                        label = "Expires in",
                        value = f.expiryHours,
                        onValueChange = { vm.onOneOff(oneOff.value.copy(expiryHours = it)) },
                        supportingText = "Optional. Whole hours. Leave blank for a day.",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.testTag("oneoff-expiry"),
                    )
                    // While f.sending is true, the label switches to "Creating…" and the button is
                    // disabled, so it cannot fire createOneOff again until sending clears.
                    MlButton(if (f.sending) "Creating…" else "Create link", vm::createOneOff, enabled = !f.sending)
                } else {
                    val f = product.value
                    // Same pattern as the one-off form: errors first, then fields whose handlers
                    // copy product.value read at event time.
                    f.errors.forEach { err -> MlBanner(BannerKind.DANGER, err) }
                    MlTextField(
                        label = "Name",
                        value = f.name,
                        onValueChange = { vm.onProduct(product.value.copy(name = it)) },
                        supportingText = "What you are selling.",
                        required = true,
                    )
                    MlTextField(
                        label = "Amount",
                        value = f.amount,
                        onValueChange = { vm.onProduct(product.value.copy(amount = it)) },
                        supportingText = "In rupees, like 499 or 499.50.",
                        required = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.testTag("product-amount"),
                    )
                    MlTextField(
                        label = "Description",
                        value = f.description,
                        onValueChange = { vm.onProduct(product.value.copy(description = it)) },
                        supportingText = "Optional. Your customer sees this.",
                    )
                    MlTextField(
                        label = "Expires in",
                        value = f.expiryHours,
                        onValueChange = { vm.onProduct(product.value.copy(expiryHours = it)) },
                        supportingText = "Optional. Whole hours. Leave blank for a day.",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // Disabled while sending, just like the one-off button, which blocks repeat
                    // createProduct calls from here.
                    MlButton(if (f.sending) "Creating…" else "Create reusable link", vm::createProduct, enabled = !f.sending)
                }
                // This section follows the form on both tabs, so reusable links stay visible even
                // while a one-off link is being created.
                MlSectionHeader("Your reusable links")
                if (s.products.isEmpty()) {
                    // An empty s.products list shows this empty state in place of rows.
                    MlEmptyState("No reusable links yet. Make one above and it stays payable until you archive it.")
                } else {
                    // Each row's archive action captures its own p, so askToArchive gets the
                    // product of the row that was tapped.
                    s.products.forEach { p ->
                        ProductRow(
                            product = p,
                            onCopy = onCopy,
                            onShare = onShare,
                            onArchive = { vm.askToArchive(p) },
                        )
                    }
                }
            }
        }
    }
    // Placed in the BoxScope outside the scrolling column, so it does not scroll with the body. If
    // content is null or has no toast, the host receives null, and vm::toastShown is the callback
    // the host is given.
    MlToastHost(content?.value?.toast, vm::toastShown)
}
