/*
 * Loads recent activity from the API into a state flow that starts as loading and that the screen
 * observes. Both load and refresh go through fetch, which launches the request and replaces the
 * state with the outcome. Success keeps any pending toast. Unauthorized and tenant failures become
 * flagged problems. Other failures become a toast over existing content, or a problem if nothing
 * has loaded yet. toastShown clears the toast once the screen has displayed it.
 */
package com.torvavel.reporter.ui.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.AppApi
import com.torvavel.reporter.net.messageOr
import com.torvavel.reporter.ui.Loaded
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Recent activity screen.
 */
class ActivityViewModel(private val api: AppApi, private val limit: Int = LIMIT) : ViewModel() {

    private val _state = MutableStateFlow<Loaded<ActivityState>>(Loaded.Loading)
    val state: StateFlow<Loaded<ActivityState>> = _state.asStateFlow()

    fun load() = fetch(refresh = false)

    fun refresh() = fetch(refresh = true)

    private fun fetch(refresh: Boolean) {
        val prior = current()
        // Marks existing content as refreshing; on a first load, or from a problem state, the
        // state is left as is until the result arrives.
        if (refresh && prior != null) _state.value = Loaded.Content(prior, refreshing = true)

        viewModelScope.launch {
            val result = api.activity(limit)
            // Re-read after the suspend call because the state may have changed meanwhile, for
            // example through toastShown; prior is the fallback when the state is no longer
            // content.
            val latest = current() ?: prior
            val loaded: Loaded<ActivityState> = when (result) {
                is ApiResult.Ok -> Loaded.Content(ActivityState(items = result.value.items, toast = latest?.toast))
                ApiResult.Unauthorized -> Loaded.Problem(result.messageOr(""), signedOut = true)
                is ApiResult.NoTenant -> Loaded.Problem(result.messageOr(""), noTenant = true)
                else -> {
                    // Keep showing what is already loaded and report the failure as a toast.
                    if (latest != null) {
                        Loaded.Content(latest.copy(toast = result.messageOr("Could not refresh.")))
                    } else {
                        Loaded.Problem(result.messageOr("That did not work. Try again in a moment."))
                    }
                }
            }
            // Overlapping fetches are not cancelled, so whichever request finishes last sets the
            // state.
            _state.value = loaded
        }
    }

    /** Clears the toast once it has been shown. */
    fun toastShown() {
        // Does nothing unless the state is content.
        current()?.let { _state.value = Loaded.Content(it.copy(toast = null)) }
    }

    /**
     * Returns null for any state other than Loaded.Content.
     */
    private fun current(): ActivityState? = (_state.value as? Loaded.Content)?.value

    companion object {
        /**
         * Default number of items requested per fetch.
         */
        const val LIMIT = 100
    }
}
