package com.torvavel.reporter.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.AppApi
import com.torvavel.reporter.net.messageOr
import com.torvavel.reporter.session.SessionHolder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Root state: the signed-in account and whether it has a workspace. */
class RootViewModel(
    private val api: AppApi,
    private val session: SessionHolder,
) : ViewModel() {

    private val _account = MutableStateFlow<Loaded<Account>>(Loaded.Loading)
    val account: StateFlow<Loaded<Account>> = _account.asStateFlow()

    fun load() {
        // Resetting to Loading first makes a retry show progress instead of the last problem.
        _account.value = Loaded.Loading
        viewModelScope.launch {
            // This is the same mapping as toLoaded, written out because the body is reduced to
            // whether tenant is set.
            val loaded: Loaded<Account> = when (val r = api.me()) {
                is ApiResult.Ok ->
                    Loaded.Content(Account(r.value.tenant != null))
                // Only Unauthorized and NoTenant fall back to an empty message, since their flags
                // mark the case.
                ApiResult.Unauthorized ->
                    Loaded.Problem(r.messageOr(""), signedOut = true)
                is ApiResult.NoTenant ->
                    Loaded.Problem(r.messageOr(""), noTenant = true)
                else ->
                    Loaded.Problem(r.messageOr("That did not work. Try again in a moment."))
            }
            // A rejected token ends the session before the problem is published.
            (loaded as? Loaded.Problem)?.let { if (it.signedOut) session.signOut() }
            _account.value = loaded
        }
    }

    /** After a workspace is created, mark the account as having one without another check. */
    fun onTenantCreated() {
        // There is no api.me() round trip, so Loading is never shown in between.
        _account.value = Loaded.Content(Account(true))
    }
}
