/*
 * Fetches the summary from AppApi on viewModelScope and publishes it as a Loaded<HomeState>
 * through a StateFlow that starts in Loading. Both load and refresh go through fetch, and refresh
 * first flags existing content as refreshing. A successful result is copied field by field into
 * HomeState and also pushes the parked count into UnplacedCount. Failures become Problem states
 * flagged for sign-out or a missing tenant, except that a failed refresh falls back to the content
 * current at that time. Nothing cancels an earlier fetch, so whichever coroutine finishes last
 * sets the state.
 */
package com.torvavel.reporter.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.AppApi
import com.torvavel.reporter.net.messageOr
import com.torvavel.reporter.ui.Loaded
import com.torvavel.reporter.ui.UnplacedCount

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Loads the home summary and exposes a manual refresh. */
class HomeViewModel(private val api: AppApi) : ViewModel() {

    private val _state = MutableStateFlow<Loaded<HomeState>>(Loaded.Loading)
    val state: StateFlow<Loaded<HomeState>> = _state.asStateFlow()

    /** Loads the summary without changing the current state first. */
    fun load() = fetch(isRefresh = false)

    /** Reloads the summary, marking the current content as refreshing meanwhile. */
    fun refresh() = fetch(isRefresh = true)

    private fun fetch(isRefresh: Boolean) {
        val current = _state.value
        // Only existing content can be marked refreshing; from Loading or Problem the state stays
        // as it is until the result arrives.
        if (isRefresh && current is Loaded.Content) {
            _state.value = current.copy(refreshing = true)
        }

        viewModelScope.launch {
            val result = api.summary()
            var next: Loaded<HomeState> = when (result) {
                is ApiResult.Ok -> {
                    val s = result.value
                    Loaded.Content(
                        HomeState(
                            confirmedTodayPaise = s.confirmedTodayPaise,
                            openCount = s.openCount,
                            parkedCount = s.parkedCount,
                            events = s.events,
                            feed = s.feed,
                            asOf = s.asOf,
                        ),
                    )
                }
                ApiResult.Unauthorized ->
                    Loaded.Problem(result.messageOr(""), signedOut = true)
                is ApiResult.NoTenant ->
                    Loaded.Problem(result.messageOr(""), noTenant = true)
                else ->
                    Loaded.Problem(result.messageOr("That did not work. Try again in a moment."))
            }
            // This is read after the call returns, not before, so a failed refresh falls back to
            // the content present at that moment rather than a snapshot taken at the start.
            val latest = _state.value
            if (next is Loaded.Content) {
                // Mirror the parked count into UnplacedCount on success.
                UnplacedCount.set(next.value.parkedCount)
            } else if (isRefresh && latest is Loaded.Content) {
                // A failed refresh keeps the current content and only clears the refreshing flag.
                next = latest.copy(refreshing = false)
            }
            _state.value = next
        }
    }
}
