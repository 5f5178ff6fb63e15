/*
 * Shows one order in detail: a view model kept per order loads it, and the screen draws whichever
 * loading, error or content state that model currently exposes. The content state holds a sheet
 * that carries the order plus screen flags: an optional notice with its tone, whether a cancel is
 * in flight, and whether the confirm dialog is open. Cancelling goes through the model in steps:
 * the button calls askToCancel, and the dialog shown while confirming is true routes to
 * confirmCancel or dismissCancel. The private helpers lay out the labelled rows, monospaced values
 * and timestamps inside each card.
 */
package com.torvavel.reporter.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel

import com.torvavel.reporter.ui.AppDeps
import com.torvavel.reporter.ui.Loaded
import com.torvavel.reporter.net.JsonOrder
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlAmount
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.components.MlButtonKind
import com.torvavel.reporter.ui.components.MlConfirmDialog
import com.torvavel.reporter.ui.components.MlEvidenceBadge
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlCard
import com.torvavel.reporter.ui.components.MlPill
import com.torvavel.reporter.ui.components.MlSectionHeader
import com.torvavel.reporter.ui.components.orderPill
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlPalette
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType
import com.torvavel.reporter.ui.theme.MlScreenPadding

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One order, on its own screen: its reference, status, receipt and timeline,
 * and — only while it can still be cancelled — a Cancel control behind
 * `MlConfirmDialog`.
 */
@Composable
fun OrderSheetRoute(deps: AppDeps, intentId: String) {
    val colors = Ml.colors
    // The key includes intentId, so each order gets its own stored model; the factory lambda runs
    // only when no model exists yet under that key.
    val model: OrderSheetViewModel = viewModel(key = "order-$intentId") {
        OrderSheetViewModel(deps.api, intentId)
    }
    // Keyed on intentId, so load runs when this screen enters composition or the id changes, not
    // on every recomposition.
    LaunchedEffect(intentId) { model.load() }
    // Each new state the model emits triggers a recomposition with the new value.
    val loaded by model.state.collectAsState()

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(MlScreenPadding)
            .testTag("screen-order-detail")
    ) {
        // Copying the delegated state into a local val lets the branches below smart-cast it to
        // Loading, Problem or Content.
        when (val current = loaded) {
            is Loaded.Loading -> Box(
                Modifier
                    .fillMaxWidth()
                    .padding(MlSpace.s6),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = colors.primary)
            }

            is Loaded.Problem -> MlBanner(BannerKind.DANGER, current.message)
            is Loaded.Content -> {
                val sheet = current.value
                val order = sheet.order
                // The banner appears only when there is a notice; noticeIsGood picks success
                // styling, otherwise danger.
                sheet.notice?.let { notice ->
                    MlBanner(if (sheet.noticeIsGood) BannerKind.SUCCESS else BannerKind.DANGER, notice)
                }
                Text(
                    order.orderId,
                    modifier = Modifier.padding(top = MlSpace.s4),
                    color = colors.fg,
                    fontSize = MlType.t3,
                    fontWeight = FontWeight.W700
                )
                // A description that is null, empty or only whitespace draws no line at all.
                if (!order.description.isNullOrBlank()) {
                    Text(order.description, color = colors.muted, fontSize = MlType.t0)
                }
                Row(
                    Modifier.fillMaxWidth().padding(top = MlSpace.s3),
                    horizontalArrangement = Arrangement.spacedBy(MlSpace.s2),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    MlPill(orderPill(order.status))
                    MlEvidenceBadge(order.evidence, order.late)
                }

                MlCard { orderSummary(order, colors) }

                // The Receipt header and card appear only if at least one of the three fields is
                // present; each row inside is then drawn on its own null check.
                if (order.rrn != null || order.payerVpa != null || order.payerName != null) {
                    MlSectionHeader("Receipt")
                    MlCard {
                        order.rrn?.let { KeyRow("UPI reference") { Mono(it) } }
                        order.payerVpa?.let { KeyRow("Paid from") { Mono(it) } }
                        order.payerName?.let {
                            KeyRow("Name on the account") {
                                Text(it, color = colors.fg, fontSize = MlType.t0)
                            }
                        }
                    }
                }

                MlSectionHeader("Timeline")
                MlCard {
                    // Created and expiry times are always listed; the hold and confirmation rows
                    // appear only when those fields are non-null.
                    KeyRow("Created") { Stamp(order.createdAt) }
                    KeyRow("Link expires") { Stamp(order.expiresAt) }
                    order.reserveExpiresAt?.let { KeyRow("Amount held until") { Stamp(it) } }
                    order.confirmedAt?.let { KeyRow("Confirmed") { Stamp(it) } }
                }

                // The button exists only while the order reports itself cancellable, and it is
                // disabled while sheet.cancelling is true, so a cancel already in progress cannot
                // be started again.
                if (order.cancellable) {
                    MlButton(
                        "Cancel this order",
                        onClick = model::askToCancel,
                        kind = MlButtonKind.DESTRUCTIVE,
                        enabled = !sheet.cancelling,
                        modifier = Modifier.padding(top = MlSpace.s5)
                    )
                }
                // The dialog is driven purely by state: it stays on screen for as long as
                // sheet.confirming is true, and both of its buttons hand control back to the
                // model.
                if (sheet.confirming) {
                    MlConfirmDialog(
                        title = "Cancel ${order.orderId}?",
                        body = "The pay link stops working. Money already sent for it would arrive unplaced.",
                        confirmLabel = "Cancel the order",
                        onConfirm = model::confirmCancel,
                        onDismiss = model::dismissCancel
                    )
                }
            }
        }
    }
}

/** The money lines of an order: its price, the discount and what was paid, and its pay page. */
@Composable
private fun orderSummary(order: JsonOrder, colors: MlPalette) {
    // Amounts are whole paise; MlAmount turns them into displayed money. Discount and Paid rows
    // are skipped when null.
    KeyRow("Price") { MlAmount(order.listPaise) }
    order.discountPaise?.let { KeyRow("Discount") { MlAmount(it, color = colors.muted) } }
    order.paidPaise?.let { KeyRow("Paid") { MlAmount(it, color = colors.ok) } }
    KeyRow("Pay page") { Mono(order.pageUrl) }
}

/**
 * A label on the left and any composable value on the right, in one full-width row.
 */
@Composable
private fun KeyRow(label: String, value: @Composable () -> Unit) {
    val colors = Ml.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = MlSpace.s1),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f lets the label take all the width the value leaves over, which pushes the
        // value to the row's end.
        Text(label, modifier = Modifier.weight(1f), color = colors.muted, fontSize = MlType.t0)
        value()
    }
}

/**
 * Monospaced text at the smaller type size, used for references, payer addresses and the pay page
 * URL.
 */
@Composable
private fun Mono(text: String) {
    Text(text, color = Ml.colors.fg, fontSize = MlType.t_1, fontFamily = FontFamily.Monospace)
}

/**
 * Takes seconds since the Unix epoch and renders them in the device's default locale and time
 * zone.
 */
@Composable
private fun Stamp(epochSeconds: Long) {
    // Seconds are multiplied by 1000 because Date expects milliseconds; for example, 1700000000
    // becomes 1700000000000 ms, and the pattern prints day, short month, then 24-hour time, as in
    // "3 Jan, 09:05".
    Text(
        SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date(epochSeconds * 1000L)),
        color = Ml.colors.fg,
        fontSize = MlType.t0
    )
}
