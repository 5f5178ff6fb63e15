package com.torvavel.reporter.ui.unplaced

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.AppApi
import com.torvavel.reporter.net.JsonCredit
import com.torvavel.reporter.net.messageOr
import com.torvavel.reporter.ui.Loaded
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import com.torvavel.reporter.net.JsonOrder

class UnplacedViewModel(
    private val api: AppApi,
    private val onCount: (Int) -> Unit,
) : ViewModel() {

    private val _state = MutableStateFlow<Loaded<UnplacedState>>(Loaded.Loading)
    val state: StateFlow<Loaded<UnplacedState>> = _state.asStateFlow()

    /**
     * Null while loading or on a problem screen, so every action below does nothing then.
     */
    private fun current(): UnplacedState? = (_state.value as? Loaded.Content)?.value

    fun load() = fetch(refresh = false)

    fun refresh() = fetch(refresh = true)

    private fun fetch(refresh: Boolean) {
        val had = current()
        // On refresh the old rows stay on screen while the fetch runs.
        if (refresh && had != null) _state.value = Loaded.Content(had, true)
        viewModelScope.launch {
            val result = api.credits()
            // Re-read after the call, since place, dismiss or the confirm may have changed state
            // meanwhile; fall back to the snapshot only if content has gone.
            val loaded = current() ?: had
            var next: Loaded<UnplacedState> = when (result) {
                is ApiResult.Ok ->
                    Loaded.Content(
                        UnplacedState(
                            credits = result.value.credits,
                            placeable = result.value.placeable,
                            // A place or dismiss still in flight keeps its row busy.
                            busyRrn = loaded?.busyRrn,
                            // Keep the dialog open across an unrelated refresh if its row still exists.
                            dismissing = loaded?.dismissing?.rrn?.let { rrn ->
                                result.value.credits.firstOrNull { it.rrn == rrn }
                            },
                        ),
                    )
                ApiResult.Unauthorized ->
                    Loaded.Problem(result.messageOr(""), signedOut = true)
                is ApiResult.NoTenant ->
                    Loaded.Problem(result.messageOr(""), noTenant = true)
                else -> Loaded.Problem(result.messageOr("That did not work. Try again in a moment."))
            }
            if (next is Loaded.Content) {
                // A failed refresh leaves any count we have.
                onCount(next.value.credits.size)
            } else {
                // Signed out or no tenant always replaces the screen, even over existing rows.
                if (next is Loaded.Problem && (next.signedOut || next.noTenant)) {
                    _state.value = next
                    return@launch
                }
                // Any other failure keeps the existing rows and reports it as a toast instead of
                // an error screen.
                if (loaded != null) next = Loaded.Content(
                    loaded.copy(toast = result.messageOr("Could not refresh.")),
                )
            }
            _state.value = next
        }
    }

    /**
     * Put a credit on the order the kennel picked.
     *
     * The row only leaves the screen once the server answers ok, so it is still there if the
     * network does not answer.
     */
    fun place(rrn: String, intentId: String) {
        val loaded = current() ?: return
        // A second tap while a call runs is ignored, not queued.
        if (loaded.busyRrn != null) return // one in flight at a time
        _state.value = Loaded.Content(loaded.copy(busyRrn = rrn, toast = null))

        viewModelScope.launch {
            val result = api.attribute(intentId, rrn)
            // Nothing to update unless content is showing.
            val now = current() ?: return@launch
            _state.value = when (result) {
                is ApiResult.Ok -> {
                    // Filter the latest state, not the snapshot, so changes made during the call
                    // survive.
                    val credits = now.credits.filter { it.rrn != rrn }
                    onCount(credits.size)
                    // The toast falls back to the picked intent id when the answer carries no
                    // order.
                    Loaded.Content(
                        now.copy(
                            credits = credits,
                            busyRrn = null,
                            toast = "Placed on ${result.value.order?.orderId ?: intentId}.",
                        ),
                    )
                }
                else -> Loaded.Content(
                    now.copy(busyRrn = null, toast = result.messageOr("Could not place that.")),
                )
            }
        }
    }

    /** Open the confirm. */
    fun askToDismiss(credit: JsonCredit) {
        val loaded = current() ?: return
        _state.value = Loaded.Content(loaded.copy(dismissing = credit, toast = null))
    }

    fun cancelDismiss() {
        val loaded = current() ?: return
        _state.value = Loaded.Content(loaded.copy(dismissing = null))
    }

    /** Dismiss for good. Runs only on the credit the confirm was opened for, and only while
     *  nothing else is in flight. The row leaves the screen once the server answers ok. */
    fun dismiss(rrn: String) {
        val loaded = current() ?: return
        // A stale tap for a different credit than the open confirm does nothing.
        if (loaded.busyRrn != null || loaded.dismissing?.rrn != rrn) return
        // The confirm closes before the call, so a failure leaves it closed.
        _state.value = Loaded.Content(loaded.copy(busyRrn = rrn, dismissing = null, toast = null))

        viewModelScope.launch {
            val result = api.dismissCredit(rrn)
            val now = current() ?: return@launch
            _state.value = when (result) {
                is ApiResult.Ok -> {
                    val credits = now.credits.filter { it.rrn != rrn }
                    onCount(credits.size)
                    Loaded.Content(
                        now.copy(
                            credits = credits,
                            busyRrn = null,
                            toast = if (result.value.changed) "Dismissed." else "That one was already dismissed.",
                        ),
                    )
                }
                else -> Loaded.Content(
                    now.copy(busyRrn = null, toast = result.messageOr("Could not dismiss that.")),
                )
            }
        }
    }

    fun toastShown() {
        current()?.let { _state.value = Loaded.Content(it.copy(toast = null)) }
    }
}

/**
 * What a credit can be put on, for the picker.
 *
 * The credit's own candidate orders come first, then every other placeable order that is not
 * already among them.
 *
 * Dedupe by intent id, so where an order is both a candidate and in [placeable], the candidate's
 * copy is the one kept.
 */
fun choicesFor(credit: JsonCredit, placeable: List<JsonOrder>): List<JsonOrder> {
    // Candidates stay first in their own order. For example, candidates [A, B] and placeable [B,
    // C] give [A, B, C].
    val ranked = credit.candidateOrders
    val have = ranked.map { it.intentId }.toSet()
    return ranked + placeable.filterNot { it.intentId in have }
}
