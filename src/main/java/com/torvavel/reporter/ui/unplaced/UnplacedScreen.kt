/*
 * Lists inbound credits that are still waiting for an order, and lets the user place each one on
 * an open order or dismiss it. UnplacedRoute gets the view model, starts a load once and hands it
 * to UnplacedScreen. UnplacedScreen collects the view model's state and picks a spinner, an error
 * banner or the credit list. The list draws one CreditCard per credit. Each card keeps only its
 * own radio selection and reports a placement or dismissal request back to the view model through
 * callbacks that carry the credit's rrn. The toast and the confirm dialog come from the loaded
 * state and are drawn over the list.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.torvavel.reporter.ui.unplaced

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torvavel.reporter.net.JsonCredit
import com.torvavel.reporter.net.JsonOrder
import com.torvavel.reporter.ui.AppDeps
import com.torvavel.reporter.ui.Loaded
import com.torvavel.reporter.ui.UnplacedCount
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlAmount
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.components.MlButtonKind
import com.torvavel.reporter.ui.components.MlCard
import com.torvavel.reporter.ui.components.MlConfirmDialog
import com.torvavel.reporter.ui.components.MlEmptyState
import com.torvavel.reporter.ui.components.MlPill
import com.torvavel.reporter.ui.components.MlToastHost
import com.torvavel.reporter.ui.components.parkPill
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType
import com.torvavel.reporter.ui.theme.MlScreenPadding

/**
 * Unplaced credits: inbound UPI credits that haven't found an order.
 * Per credit: pick an open order to place it on, or dismiss it
 * ("Not an order", after a confirmation); dismissal only hides it here.
 */
@Composable
fun UnplacedRoute(deps: AppDeps) {
    // The "unplaced" key makes this call return the same view model instance for the current
    // ViewModelStoreOwner, so the factory lambda runs only when no instance with that key exists
    // yet.
    val vm: UnplacedViewModel = viewModel(key = "unplaced") {
        UnplacedViewModel(deps.api, UnplacedCount::set)
    }
    // The Unit key runs load once each time this route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    UnplacedScreen(vm)
}

@Composable
fun UnplacedScreen(vm: UnplacedViewModel) {
    val c = Ml.colors
    val state by vm.state.collectAsState()
    // This is non-null only in the Content state. In Loading or Problem the refresh indicator
    // stays off and no toast or dialog is drawn.
    val ready = state as? Loaded.Content<UnplacedState>

    PullToRefreshBox(
        isRefreshing = ready?.refreshing == true,
        onRefresh = vm::refresh,
        modifier = Modifier
            .fillMaxSize()
            .testTag("screen-unplaced"),
    ) {
        // The vertical scroll is applied in every state, including loading, empty and error. This
        // lets the pull-to-refresh box detect the pull gesture through nested scrolling.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(MlScreenPadding),
        ) {
            when (val s = state) {
                is Loaded.Loading -> Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(MlSpace.s6),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = c.primary) }
                is Loaded.Problem -> MlBanner(BannerKind.DANGER, s.message)
                is Loaded.Content -> {
                    // With an empty list, forEach below draws nothing, so this message is the only
                    // content.
                    if (s.value.credits.isEmpty()) {
                        MlEmptyState(text = "Nothing is waiting on you. Every payment so far found its order.")
                    }
                    s.value.credits.forEach { credit ->
                        val choices = choicesFor(credit, s.value.placeable)
                        CreditCard(
                            credit = credit,
                            choices = choices,
                            busy = s.value.busyRrn == credit.rrn,
                            onPlace = { orderIntentId ->
                                vm.place(credit.rrn, orderIntentId)
                            },
                            onAskToDismiss = { vm.askToDismiss(credit) },
                        )
                    }
                }
            }
        }
        // These are drawn after the column inside the box, so they sit on top of the list.
        ready?.let {
            MlToastHost(toast = it.value.toast, onShown = vm::toastShown)
            // The dialog is shown while dismissing holds a credit. Confirming sends that credit's
            // rrn to dismiss, and cancelling or closing the dialog calls cancelDismiss.
            it.value.dismissing?.let { credit ->
                MlConfirmDialog(
                    title = "Not an order?",
                    body = "We stop asking about this payment. It stays in your bank either way; this only hides it here.",
                    confirmLabel = "Stop asking",
                    onConfirm = { vm.dismiss(credit.rrn) },
                    onDismiss = vm::cancelDismiss,
                )
            }
        }
    }
}

/**
 * Draws one credit: its status pill and amount, the payer line, the rrn, a radio list of candidate
 * orders, and buttons to place the credit or to ask about dismissing it.
 */
@Composable
private fun CreditCard(
    credit: JsonCredit,
    choices: List<JsonOrder>,
    busy: Boolean,
    onPlace: (String) -> Unit,
    onAskToDismiss: () -> Unit,
) {
    val c = Ml.colors
    // The list is drawn without key(), so cards are matched by position. Keying this state on rrn
    // clears the selection when a card position starts showing a different credit, which stops one
    // credit's choice from carrying over to another. The value starts as null, so the place button
    // stays disabled until an order is picked.
    var chosen by remember(credit.rrn) { mutableStateOf<String?>(null) }
    MlCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The reason when we have one; the raw parked-credit status otherwise.
                MlPill(parkPill(credit.reason ?: credit.status))
            }
            MlAmount(paise = credit.amountPaise)
        }
        // Missing parts are dropped before joining. Name "N" with VPA "V" gives "N · V", name "N"
        // alone gives "N", and with neither the result is empty and the fallback text shows.
        val payer = listOfNotNull(credit.payerName, credit.payerVpa).joinToString(" · ")
        Text(
            text = payer.ifBlank { "No payer details" },
            color = c.muted,
            fontSize = MlType.t_1,
            modifier = Modifier.padding(top = MlSpace.s2),
        )
        Text(
            text = "UPI ref ${credit.rrn}",
            color = c.muted,
            fontSize = MlType.t_1,
            fontFamily = FontFamily.Monospace,
        )

        Text(
            text = "Which order was this?",
            color = c.fg,
            fontSize = MlType.t0,
            fontWeight = FontWeight.W600,
            modifier = Modifier.padding(top = MlSpace.s3),
        )
        if (choices.isEmpty()) {
            Text(
                text = "No open orders to place it on.",
                color = c.muted,
                fontSize = MlType.t_1,
            )
        }
        choices.forEach { order ->
            val isChosen = chosen == order.intentId
            // Clicking the whole row and clicking the radio button both set the same value, so
            // either one selects the order.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { chosen = order.intentId }
                    .testTag("place-choice-${order.intentId}")
                    .padding(vertical = MlSpace.s1),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MlSpace.s2),
            ) {
                RadioButton(
                    selected = isChosen,
                    onClick = { chosen = order.intentId },
                    colors = RadioButtonDefaults.colors(
                        selectedColor = c.primary,
                        unselectedColor = c.line,
                    ),
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = order.orderId, color = c.fg, fontSize = MlType.t0)
                    // isNullOrBlank lets description be used below as a non-null String.
                    if (!order.description.isNullOrBlank()) {
                        Text(
                            text = order.description,
                            color = c.muted,
                            fontSize = MlType.t_1,
                        )
                    }
                }
                MlAmount(paise = order.listPaise, size = MlType.t0, color = c.muted)
            }
        }

        // The button needs both a selection and no pending work on this credit. The null check in
        // onClick means a click with no selection does nothing.
        MlButton(
            text = if (busy) "Placing…" else "This is the order",
            onClick = { chosen?.let(onPlace) },
            enabled = !busy && chosen != null,
            modifier = Modifier
                .padding(top = MlSpace.s3)
                .testTag("place-confirm"),
        )
        // This does not dismiss the credit directly. It asks the view model to open the confirm
        // dialog, and it is disabled while this credit is being placed.
        MlButton(
            text = "Not an order",
            onClick = onAskToDismiss,
            kind = MlButtonKind.SECONDARY,
            enabled = !busy,
            modifier = Modifier.testTag("dismiss-ask-${credit.rrn}"),
        )
    }
}
