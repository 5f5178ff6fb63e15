/*
 * Drives a two-step sign-in: the user enters an address, sendLink asks the api to send a code, and
 * submitCode redeems that six-digit code together with the device name. The current screen lives
 * in step, and each change to step, address or code is mirrored into savedStateHandle so the
 * constructor can rebuild the same screen after the process is recreated. A successful redeem
 * publishes its response on done, which only reset clears. The sending flag blocks a second
 * request while one is in flight, and a failure writes its error only if the user is still on that
 * step.
 */
package com.torvavel.reporter.ui.signin

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.AppApi
import com.torvavel.reporter.net.RedeemResponse
import com.torvavel.reporter.net.messageOr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SignInViewModel(
    private val api: AppApi,
    /** This phone's name, sent along when redeeming a code. */
    private val deviceName: String,
    private val savedStateHandle: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {

    // Restores the step, address and code from saved state.
    private val _step = MutableStateFlow<SignInStep>(
        run {
            val savedStep = savedStateHandle.get<String>(KEY_STEP)
            val email = savedStateHandle.get<String>(KEY_EMAIL).orEmpty()
            val code = savedStateHandle.get<String>(KEY_CODE).orEmpty()

            // A saved code step with no address falls back to the email step, since Code needs the
            // address; for example, step "code" with email "" gives Email(value = "").
            if (savedStep == STEP_CODE && email.isNotBlank()) {
                SignInStep.Code(email = email, value = code)
            } else {
                SignInStep.Email(value = email)
            }
        },
    )
    val step: StateFlow<SignInStep> = _step.asStateFlow()

    /** Non null once signed in. */
    private val _done = MutableStateFlow<RedeemResponse?>(null)
    val done: StateFlow<RedeemResponse?> = _done.asStateFlow()

    fun onEmail(v: String) {
        // Editing the address dismisses any account-deletion notice.
        AccountDeletionNotice.clear()
        val step = _step.value
        // Edits arriving on the code step are ignored, so the address cannot change under a
        // pending code.
        if (step is SignInStep.Email) {
            _step.value = step.copy(value = v, error = null)
            savedStateHandle[KEY_EMAIL] = v
            savedStateHandle[KEY_STEP] = STEP_EMAIL
        }
    }

    /** Digits only, at most six of them. */
    fun onCode(v: String) {
        val step = _step.value
        if (step is SignInStep.Code) {
            // For example, "12 34-5678" becomes "123456".
            val value = v.filter { it.isDigit() }.take(6)
            _step.value = step.copy(value = value, error = null)
            savedStateHandle[KEY_CODE] = value
        }
    }

    /** Back to the email step, keeping the address. */
    fun back() {
        val step = _step.value
        if (step is SignInStep.Code) {
            _step.value = SignInStep.Email(value = step.email)
            savedStateHandle[KEY_STEP] = STEP_EMAIL
            savedStateHandle[KEY_EMAIL] = step.email
            // Blanking the saved code keeps a later restore from pairing an old code with this
            // address.
            savedStateHandle[KEY_CODE] = ""
        }
    }

    /** Start over from an empty email step. */
    fun reset() {
        _done.value = null
        _step.value = SignInStep.Email()
        savedStateHandle.remove<String>(KEY_STEP)
        savedStateHandle.remove<String>(KEY_EMAIL)
        savedStateHandle.remove<String>(KEY_CODE)
    }

    fun sendLink() {
        val step = _step.value as? SignInStep.Email ?: return
        if (step.sending) return

        val email = step.value.trim().lowercase()
        if (!isPlausibleEmail(email)) {
            _step.value = step.copy(error = "That does not look like an email address.")
            return
        }

        _step.value = step.copy(error = null, sending = true)
        viewModelScope.launch {
            when (val r = api.requestSignIn(email)) {
                is ApiResult.Ok -> {
                    // The new Code step starts with an empty code, and the saved state is written
                    // to match it.
                    _step.value = SignInStep.Code(email = email)
                    savedStateHandle[KEY_STEP] = STEP_CODE
                    savedStateHandle[KEY_EMAIL] = email
                    savedStateHandle[KEY_CODE] = ""
                }
                else -> {
                    // Stays on this step for a retry, keeping any edit made while it was sent.
                    val now = _step.value as? SignInStep.Email ?: return@launch
                    // The text passed to messageOr is the fallback when the result carries no
                    // message of its own.
                    _step.value = now.copy(
                        sending = false,
                        error = r.messageOr("Could not send that. Try again in a moment."),
                    )
                }
            }
        }
    }

    fun submitCode() {
        val step = _step.value as? SignInStep.Code ?: return
        if (step.sending) return

        if (!isSixDigits(step.value)) {
            _step.value = step.copy(error = "The code is six digits.")
            return
        }

        _step.value = step.copy(error = null, sending = true)
        viewModelScope.launch {
            // Uses the step captured before launch, so the code sent is the one that passed the
            // six-digit check.
            when (val r = api.redeem(step.email, step.value, deviceName)) {
                is ApiResult.Ok -> _done.value = r.value
                else -> {
                    // Stays on this step for a retry, unless back or reset already left it.
                    val now = _step.value as? SignInStep.Code ?: return@launch
                    _step.value = now.copy(
                        sending = false,
                        error = r.messageOr("That code did not work."),
                    )
                }
            }
        }
    }

    companion object {
        /**
         * These keys and the two step values below are what the constructor reads back, so
         * changing them drops any saved sign-in on restore.
         */
        private const val KEY_STEP = "signin_step"
        private const val KEY_EMAIL = "signin_email"
        private const val KEY_CODE = "signin_code"
        private const val STEP_EMAIL = "email"
        private const val STEP_CODE = "code"
    }
}

/** A shape check, not a validity check. */
fun isPlausibleEmail(v: String): Boolean {
    val e = v.trim()
    return e.length in 6..320 && ' ' !in e && e.matches(Regex("^[^@]+@[^@.]+\\.[^@]+$"))
}

/** True when the code is exactly six digits, leading zeros included. */
fun isSixDigits(v: String): Boolean = v.matches(Regex("^[0-9]{6}$"))
