/*
 * Drives the form that creates a business: field edits replace an immutable StartForm in a state
 * flow, and submit sends the trimmed fields to AppApi.createTenant on the view-model scope. Each
 * outcome lands in one flow: the created business, the form's error list, or the signed-out flag.
 * The form's sending flag blocks a second submit, and reset returns all three flows to their
 * starting values.
 */
package com.torvavel.reporter.ui.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.AppApi
import com.torvavel.reporter.net.TenantCreated
import com.torvavel.reporter.net.messageOr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StartViewModel(private val api: AppApi) : ViewModel() {

    private val _form = MutableStateFlow(StartForm())
    val form: StateFlow<StartForm> = _form.asStateFlow()

    /** The business that was just created. */
    private val _created = MutableStateFlow<TenantCreated?>(null)
    val created: StateFlow<TenantCreated?> = _created.asStateFlow()

    /** Set when the session is rejected mid-flow. */
    private val _signedOut = MutableStateFlow(false)
    val signedOut: StateFlow<Boolean> = _signedOut.asStateFlow()

    /** Clear the form, the created business and the signed-out flag. */
    fun reset() {
        _form.value = StartForm()
        _created.value = null
        _signedOut.value = false
    }

    /**
     * Editing any field clears the shown errors.
     */
    fun onName(v: String) { _form.value = _form.value.copy(name = v, errors = emptyList()) }
    fun onVpa(v: String) { _form.value = _form.value.copy(payeeVpa = v, errors = emptyList()) }
    fun onPayeeName(v: String) { _form.value = _form.value.copy(payeeName = v, errors = emptyList()) }

    fun submit() {
        val f = _form.value
        // Returns without doing anything while a request is in flight, so repeated taps send one
        // request.
        if (f.sending) return
        _form.value = f.copy(errors = emptyList(), sending = true)
        viewModelScope.launch {
            // Every branch but Ok copies f, the snapshot taken before sending was set, so sending
            // goes back to false; Ok leaves sending true and only publishes the business.
            when (val r = api.createTenant(
                f.name.trim(),
                f.payeeVpa.trim(),
                f.payeeName.trim(),
            )) {
                is ApiResult.Ok -> _created.value = r.value
                is ApiResult.Failed -> _form.value = f.copy(errors = r.messages)
                // The session rejection clears sending and raises signedOut, which stays true
                // until reset.
                ApiResult.Unauthorized -> {
                    _form.value = f.copy(sending = false)
                    _signedOut.value = true
                }
                else -> _form.value = f.copy(errors = listOf(r.messageOr("That did not work.")))
            }
        }
    }
}
