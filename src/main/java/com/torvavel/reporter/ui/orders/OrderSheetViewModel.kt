/*
 * Loads one order by its intent id into a state flow and runs a two-step cancel against it. load
 * publishes the fetched order as Content, or a Problem flagged for sign-out or a missing tenant.
 * askToCancel, dismissCancel and confirmCancel act only once Content is present, each copying the
 * current OrderSheetState. Cancelling needs askToCancel first, because confirmCancel returns early
 * unless confirming is set.
 */
package com.torvavel.reporter.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.AppApi
import com.torvavel.reporter.net.CancelResponse
import com.torvavel.reporter.net.OrderResponse
import com.torvavel.reporter.net.messageOr
import com.torvavel.reporter.ui.Loaded

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Drives the order sheet: fetch the order, and cancel it inline. */
internal class OrderSheetViewModel(
    private val api: AppApi,
    private val intentId: String,
) : ViewModel() {

    /**
     * Starts as Loading, and every update replaces the whole value.
     */
    private val _state = MutableStateFlow<Loaded<OrderSheetState>>(Loaded.Loading)
    val state: StateFlow<Loaded<OrderSheetState>> = _state.asStateFlow()

    /**
     * Returns null while Loading or Problem, so the sheet actions below do nothing until load
     * succeeds.
     */
    private fun current(): OrderSheetState? = (_state.value as? Loaded.Content<OrderSheetState>)?.value

    fun load() {
        viewModelScope.launch {
            when (val r = api.order(intentId)) {
                is ApiResult.Ok ->
                    _state.value = Loaded.Content(OrderSheetState(order = r.value.order))
                ApiResult.Unauthorized ->
                    _state.value = Loaded.Problem(r.messageOr(""), signedOut = true)
                is ApiResult.NoTenant ->
                    _state.value = Loaded.Problem(r.messageOr(""), noTenant = true)
                else ->
                    _state.value = Loaded.Problem(r.messageOr("That did not work. Try again in a moment."))
            }
        }
    }

    fun askToCancel() {
        val s = current() ?: return
        // Clears any earlier notice so the confirmation step shows on its own.
        _state.value = Loaded.Content(s.copy(confirming = true, notice = null))
    }

    fun dismissCancel() {
        val s = current() ?: return
        _state.value = Loaded.Content(s.copy(confirming = false))
    }

    fun confirmCancel() {
        val s = current() ?: return
        // Ignores a second tap while a cancel is running, and any cancel not preceded by
        // askToCancel.
        if (!s.confirming || s.cancelling) return
        // Setting cancelling before the call makes repeated taps hit the guard above.
        _state.value = Loaded.Content(s.copy(confirming = false, cancelling = true, notice = null))
        viewModelScope.launch {
            // On failure, the snapshot s taken before launch comes back with an error notice, so
            // the shown order stays unchanged. On Ok, the returned order replaces it, and changed
            // picks the wording.
            when (val r = api.cancelOrder(intentId)) {
                is ApiResult.Ok ->
                    _state.value = Loaded.Content(
                        OrderSheetState(
                            order = r.value.order,
                            confirming = false,
                            cancelling = false,
                            notice = if (r.value.changed) "Cancelled." else "That order was already cancelled.",
                            noticeIsGood = true,
                        ),
                    )
                else ->
                    _state.value = Loaded.Content(
                        s.copy(
                            confirming = false,
                            cancelling = false,
                            notice = r.messageOr("Could not cancel that."),
                            noticeIsGood = false,
                        ),
                    )
            }
        }
    }
}
