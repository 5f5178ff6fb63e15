package com.torvavel.reporter.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.AppApi
import com.torvavel.reporter.net.messageOr
import com.torvavel.reporter.ui.Loaded
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Orders screen state and loading, for both the full Orders list and the Payments feed.
 *
 * The state holds the orders so far in the order they arrived, the active filter, the cursor for
 * the next page, whether a next page is loading, and an error waiting to be shown. The Payments
 * feed differs only in the rows it carries and in holding no filter.
 */
class OrdersViewModel(
    private val api: AppApi,
    private val feed: Boolean
) : ViewModel() {

    private val _state = MutableStateFlow<Loaded<OrdersState>>(Loaded.Loading)
    /** The rows, the filter, and paging, or why they could not be loaded. */
    val state: StateFlow<Loaded<OrdersState>> = _state.asStateFlow()

    /** The first-page fetch in flight; a newer one cancels it, so its reply never lands. */
    private var fetching: Job? = null

    private fun current(): OrdersState? =
        (_state.value as? Loaded.Content<OrdersState>)?.value

    /**
     * The first page. Safe to call again: a page already in hand is kept on screen while it is
     * loaded anew.
     */
    fun load() {
        // After a Problem there is no state in hand, so the filter falls back to null, the
        // unfiltered list.
        fetch(filter = current()?.filter, isRefresh = false)
    }

    /** Pull to refresh: the page in hand stays visible until the new one lands. */
    fun refresh() {
        fetch(filter = current()?.filter, isRefresh = true)
    }

    /**
     * Switch the filter. The feed has no filter and never changes it. Switching to another filter
     * starts over from its first page: the paging [OrdersState.nextCursor] only means anything
     * inside one filter.
     */
    fun setFilter(status: String?) {
        if (feed) return
        fetch(filter = status, isRefresh = false)
    }

    private fun fetch(filter: String?, isRefresh: Boolean) {
        val before = current()
        // With nothing in hand this is false, so a first load goes through Loading; it also makes
        // the before!! below non-null.
        val sameFilter = before != null && before.filter == filter

        // The same filter asked again keeps its rows on screen while it loads; another filter
        // starts from Loading, since the old rows would not answer it.
        _state.value =
            if (sameFilter) Loaded.Content(before!!, refreshing = true)
            else Loaded.Loading

        fetching?.cancel()
        fetching = viewModelScope.launch {
            // Always the first page; the feed call takes no filter.
            val result = if (feed) api.payments(cursor = null) else api.orders(status = filter, cursor = null)
            _state.value = when (result) {
                is ApiResult.Ok -> Loaded.Content(
                    OrdersState(
                        orders = result.value.orders,
                        filter = filter,
                        nextCursor = result.value.nextCursor
                    )
                )
                // Signed out and no tenant replace the rows even on a reload of the same filter.
                ApiResult.Unauthorized -> Loaded.Problem(result.messageOr(""), signedOut = true)
                is ApiResult.NoTenant -> Loaded.Problem(result.messageOr(""), noTenant = true)

                // A reload of the same filter that failed keeps the rows it had, with the error to
                // show. Otherwise there is nothing in hand to keep.
                else ->
                    if (sameFilter) Loaded.Content(
                        before!!.copy(
                            toast = result.messageOr("Could not refresh.")
                        )
                    )
                    else Loaded.Problem(result.messageOr("That did not work. Try again in a moment."))
            }
        }
    }

    /**
     * Fetch the next page and append it. Asked again while another is already on its way, or with
     * no next page, it changes nothing.
     */
    fun loadMore() {
        val before = current() ?: return
        // A null cursor means the last page is already in hand.
        val cursor = before.nextCursor ?: return
        // Without this guard two calls with the same cursor would both append, and the page would
        // show twice.
        if (before.loadingMore) return

        _state.value = Loaded.Content(before.copy(loadingMore = true))
        viewModelScope.launch {
            val result =
                if (feed) api.payments(cursor)
                else api.orders(status = before.filter, cursor = cursor)

            // The filter changed while this page was in flight: these rows no longer belong.
            val now = current()
            // Loading or Problem also leaves no state in hand, so the page is dropped then too,
            // and its loadingMore flag goes with that state.
            if (now == null || now.filter != before.filter) return@launch

            // Built from now rather than before, so changes made while the page was on its way,
            // such as a cleared error, are kept.
            _state.value = when (result) {
                is ApiResult.Ok -> Loaded.Content(
                    now.copy(
                        orders = now.orders + result.value.orders,
                        nextCursor = result.value.nextCursor,
                        loadingMore = false
                    )
                )
                else -> Loaded.Content(now.copy(loadingMore = false, toast = result.messageOr("Could not load more.")))
            }
        }
    }

    /** Drop the shown error once it has been shown, so it is not shown twice. */
    fun toastShown() {
        // During Loading or a Problem there is no error held here to clear.
        val now = current() ?: return
        _state.value = Loaded.Content(now.copy(toast = null))
    }
}

/**
 * The filter chips, in the order the screen shows them. The label is what the user reads; the key
 * is the status value passed to the orders call. `null` is the unfiltered list.
 */
val ORDER_FILTERS: List<Pair<String?, String>> = listOf(
    null to "All",
    "open" to "Open",
    "confirmed" to "Confirmed",
    "expired" to "Expired",
    "cancelled" to "Cancelled"
)
