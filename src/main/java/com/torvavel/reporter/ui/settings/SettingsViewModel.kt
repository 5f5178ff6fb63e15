/*
 * Drives the settings screen: it loads settings, account, devices, sessions and deliveries into
 * one SettingsState held in a StateFlow, and turns each user action into a copy of that state.
 * Most risky actions take two steps: an askTo call records a pending confirmation, and the
 * matching action runs only while that confirmation is set. The mint, pair and revoke calls also
 * refuse to start while busy is set. Each network call runs in viewModelScope and, when it
 * returns, re-reads the current state rather than the snapshot taken before the call, so changes
 * made meanwhile survive. Sign-out and account deletion use their own flows, so they work even
 * when settings failed to load.
 */
package com.torvavel.reporter.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torvavel.reporter.ScanOutcome
import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.AppApi
import com.torvavel.reporter.net.JsonDevice
import com.torvavel.reporter.net.JsonSession
import com.torvavel.reporter.net.SettingsPatch
import com.torvavel.reporter.net.messageOr
import com.torvavel.reporter.net.valueOrNull
import com.torvavel.reporter.scanSentence
import com.torvavel.reporter.ui.Loaded
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Values that busy takes while a mint or self-pairing runs; revoke calls put the item's id there
 * instead.
 */
const val BUSY_MINT: String = "mint"
const val BUSY_PAIR_SELF: String = "pair-self"
const val SHOWN_ONCE_WARNING: String = "Copy it now. We show it once and cannot show it again."

/**
 * Checks against an inclusive two-element range, e.g. bounds {field: [5, 60]}: a value of 90 gives
 * "Must be between 5 and 60.", and a value of 60 gives null. A missing field or a list whose size
 * is not 2 also gives null, so unknown fields always pass.
 */
fun boundsError(field: String, value: Long, bounds: Map<String, List<Long>>): String? {
    val range: List<Long> = bounds[field] ?: return null
    if (range.size != 2) return null
    return if (value in range[0]..range[1]) null
        else "Must be between ${range[0]} and ${range[1]}."
}

class SettingsViewModel(private val api: AppApi) : ViewModel() {

    /**
     * Starts in Loading, and fetch moves it to Content or Problem. Every action after that edits
     * only Content.
     */
    private val _state = MutableStateFlow<Loaded<SettingsState>>(Loaded.Loading)
    val state: StateFlow<Loaded<SettingsState>> = _state.asStateFlow()

    private val _signingOut = MutableStateFlow(false)
    val signingOut: StateFlow<Boolean> = _signingOut.asStateFlow()

    private val _deletingAccount = MutableStateFlow(false)
    val deletingAccount: StateFlow<Boolean> = _deletingAccount.asStateFlow()

    private val _deleteError = MutableStateFlow<String?>(null)
    val deleteError: StateFlow<String?> = _deleteError.asStateFlow()

    /**
     * Blocks a second deleteAccount while the first request runs. This is separate from
     * deletingAccount, which only records that the user asked to delete.
     */
    private val _deleteInProgress = MutableStateFlow(false)
    val deleteInProgress: StateFlow<Boolean> = _deleteInProgress.asStateFlow()

    /**
     * Null unless content is loaded; callers return early on null, so actions taken during Loading
     * or after a Problem do nothing.
     */
    private fun current(): SettingsState? = (_state.value as? Loaded.Content)?.value

    private fun put(s: SettingsState) { _state.value = Loaded.Content(s) }

    fun load() = fetch(false)
    fun refresh() = fetch(true)

    /**
     * Fetches all screen data and merges it onto the newest state; a first load has no kept
     * content, so any failure there becomes a Problem.
     */
    private fun fetch(isRefresh: Boolean) {
        val keep = current()
        // Only a refresh over existing content re-emits it, with true as the second argument; a
        // first load leaves Loading in place.
        if (isRefresh && keep != null) _state.value = Loaded.Content(keep, true)
        viewModelScope.launch {
            coroutineScope {
                // All five requests start together; awaiting them in order still waits for the
                // slowest, and the merge below needs every result.
                val settingsD = async { api.settings() }
                val meD = async { api.me() }
                val devicesD = async { api.devices() }
                val sessionsD = async { api.sessions() }
                val deliveriesD = async { api.deliveries() }

                val settingsR = settingsD.await()
                val meR = meD.await()
                val devicesR = devicesD.await()
                val sessionsR = sessionsD.await()
                val deliveriesR = deliveriesD.await()

                // The user may have edited the draft while this was in flight —
                // keep that work. Always merge onto the freshest copy.
                val latest = current() ?: keep
                // A failed list request keeps the last known list rather than emptying the screen;
                // with nothing cached, the list falls back to empty.
                val devices = devicesR.valueOrNull?.devices ?: latest?.devices ?: emptyList()
                val sessions = sessionsR.valueOrNull?.sessions ?: latest?.sessions ?: emptyList()

                // Only the settings result decides success; if only me, devices, sessions or
                // deliveries fail, the result is never a Problem.
                val loaded: Loaded<SettingsState> = when (settingsR) {
                    is ApiResult.Ok -> {
                        val s = settingsR.value
                        // A dirty draft wins over the server copy, while bounds and
                        // hasWebhookSecret still come fresh. A pending revoke survives only if its
                        // item is still in the fresh list, and for a device only if it is not yet
                        // revoked, so a device revoked elsewhere closes its confirmation.
                        Loaded.Content(SettingsState(
                            settings = if (latest != null && latest.dirty) latest.settings else s.settings,
                            bounds = s.bounds,
                            hasWebhookSecret = s.hasWebhookSecret,
                            tenant = meR.valueOrNull?.tenant ?: latest?.tenant,
                            devices = devices,
                            sessions = sessions,
                            deliveries = deliveriesR.valueOrNull?.deliveries ?: latest?.deliveries ?: emptyList(),
                            // Secrets are only carried over, never refetched.
                            secret = latest?.secret,
                            pairingCode = latest?.pairingCode,
                            toast = latest?.toast,
                            errors = latest?.errors ?: emptyList(),
                            revokingDevice = latest?.revokingDevice?.id?.let { id ->
                                devices.firstOrNull { it.id == id && it.revokedAt == null }
                            },
                            revokingSession = latest?.revokingSession?.id?.let { id ->
                                sessions.firstOrNull { it.id == id }
                            },
                            minting = latest?.minting,
                            disconnectingFeed = latest?.disconnectingFeed ?: false,
                            busy = latest?.busy,
                            dirty = latest?.dirty ?: false,
                        ))
                    }
                    // Unauthorized and NoTenant get an empty fallback message, and the flags they
                    // set feed the mustShow check below.
                    ApiResult.Unauthorized ->
                        Loaded.Problem(settingsR.messageOr(""), signedOut = true)
                    is ApiResult.NoTenant ->
                        Loaded.Problem(settingsR.messageOr(""), noTenant = true)
                    else ->
                        Loaded.Problem(settingsR.messageOr("That did not work. Try again in a moment."))
                }

                // A failed refresh keeps the content and adds a note; being signed
                // out or having no business is always shown.
                val mustShow = loaded is Loaded.Problem && (loaded.signedOut || loaded.noTenant)
                // Example: on a refresh with content on screen, a settings error keeps that
                // content and adds the server message or "Could not refresh." as a toast; the same
                // error on a first load becomes a Problem.
                _state.value = if (loaded !is Loaded.Content && !mustShow && latest != null) {
                    Loaded.Content(latest.copy(toast = settingsR.messageOr("Could not refresh.")))
                } else {
                    loaded
                }
            }
        }
    }

    /** Field edit → local draft only. Nothing here saves. */
    fun edit(patch: SettingsPatch) {
        // The whole patch replaces the draft. Dirty makes later fetches keep it, and old save
        // errors are cleared because they refer to earlier values.
        val s = current() ?: return
        put(s.copy(settings = patch, dirty = true, errors = emptyList()))
    }

    /** The one explicit save. */
    fun save() {
        // Sends the draft as captured at the moment of the call.
        val s = current() ?: return
        viewModelScope.launch {
            val result = api.saveSettings(s.settings)
            val cur = current() ?: return@launch
            // On success the server's settings replace the draft and dirty is cleared, so the next
            // fetch takes server values again. Failed carries its own list of messages; other
            // results give one message.
            put(when (result) {
                is ApiResult.Ok -> cur.copy(
                    settings = result.value.settings,
                    bounds = result.value.bounds,
                    hasWebhookSecret = result.value.hasWebhookSecret,
                    dirty = false,
                    errors = emptyList(),
                    toast = "Saved.",
                )
                is ApiResult.Failed -> cur.copy(errors = result.messages)
                else -> cur.copy(errors = listOf(result.messageOr("Could not save that.")))
            })
        }
    }

    /**
     * Only records which secret the user wants; nothing is minted until rotateKey or
     * createWebhookSecret sees this value.
     */
    fun askToMint(what: Mint) {
        val s = current() ?: return
        put(s.copy(minting = what, toast = null))
    }

    fun cancelMint() {
        val s = current() ?: return
        put(s.copy(minting = null))
    }

    fun rotateKey() {
        val s = current() ?: return
        // Refuses unless the API key confirmation is pending and nothing is busy. Busy and minting
        // change before the launch, so a second tap returns here.
        if (s.minting != Mint.API_KEY || s.busy != null) return
        put(s.copy(busy = "mint", minting = null, toast = null))
        viewModelScope.launch {
            val result = api.rotateKey()
            val cur = current() ?: return@launch
            // The new key goes into secret, which fetch carries over. Failure also resets busy so
            // other actions unlock.
            put(when (result) {
                is ApiResult.Ok -> cur.copy(
                    secret = ShownOnce(
                        "Your new API key",
                        result.value.apiKey,
                        "Copy it now. We show it once and cannot show it again.",
                    ),
                    busy = null,
                )
                else -> cur.copy(toast = result.messageOr("Could not do that."), busy = null)
            })
        }
    }

    fun createWebhookSecret() {
        val s = current() ?: return
        // Same gate as rotateKey, but for the webhook confirmation.
        if (s.minting != Mint.WEBHOOK_SECRET || s.busy != null) return
        put(s.copy(busy = "mint", minting = null, toast = null))
        viewModelScope.launch {
            val result = api.createWebhookSecret()
            val cur = current() ?: return@launch
            // Success also sets hasWebhookSecret at once, without waiting for a refresh.
            put(when (result) {
                is ApiResult.Ok -> cur.copy(
                    secret = ShownOnce(
                        "Your webhook signing secret",
                        result.value.webhookSecret,
                        "Copy it now. We show it once and cannot show it again.",
                    ),
                    hasWebhookSecret = true,
                    busy = null,
                )
                else -> cur.copy(toast = result.messageOr("Could not do that."), busy = null)
            })
        }
    }

    /** Dismissal is the ONLY way the secret leaves memory. */
    fun dismissSecret() {
        val s = current() ?: return
        put(s.copy(secret = null))
    }

    /**
     * Fetch carries the toast over, so a toast stays until this clears it or another action
     * replaces it.
     */
    fun toastShown() {
        val s = current() ?: return
        put(s.copy(toast = null))
    }

    /**
     * No busy or confirmation check: the delivery id goes straight to the server, and only a toast
     * reports the outcome.
     */
    fun replay(id: String) {
        if (current() == null) return
        viewModelScope.launch {
            val result = api.replay(id)
            val cur = current() ?: return@launch
            put(cur.copy(toast = when (result) {
                is ApiResult.Ok -> "Sent again."
                else -> result.messageOr("Could not send that again.")
            }))
        }
    }

    /**
     * This phone reports its own texts. The device token goes only to
     * [onToken]; it is never put into the observable state.
     */
    fun pairSelf(name: String, onToken: (token: String, tenantName: String) -> Unit) {
        val s = current() ?: return
        // Shares busy with minting and revokes, so only one of these runs at a time.
        if (s.busy != null) return
        put(s.copy(busy = "pair-self", toast = null))
        viewModelScope.launch {
            val result = api.pairSelf(name)
            val cur = current() ?: return@launch
            put(when (result) {
                is ApiResult.Ok -> {
                    // The token goes to onToken before the state update and is never stored in
                    // SettingsState. The tenant name falls back to a fixed phrase when me has not
                    // loaded.
                    onToken(result.value.deviceToken, cur.tenant?.name ?: "your business")
                    // The new device is put first in the list without a refetch.
                    cur.copy(
                        busy = null,
                        devices = listOf(result.value.device) + cur.devices,
                        toast = "This phone is connected.",
                    )
                }
                else -> cur.copy(busy = null,
                    toast = result.messageOr("Could not connect this phone."))
            })
        }
    }

    /** Runs [scan] and shows its outcome as a toast. */
    fun rescan(scan: suspend () -> ScanOutcome, onDone: () -> Unit) {
        // The toast is set only if content is still loaded, but onDone runs either way once the
        // scan finishes.
        if (current() == null) return
        viewModelScope.launch {
            val outcome = scan()
            current()?.let { put(it.copy(toast = scanSentence(outcome))) }
            onDone()
        }
    }

    fun askToDisconnectFeed() {
        val s = current() ?: return
        put(s.copy(disconnectingFeed = true, toast = null))
    }

    fun cancelDisconnectFeed() {
        val s = current() ?: return
        put(s.copy(disconnectingFeed = false))
    }

    /**
     * Confirms with a toast, then runs [perform], which stops the feed.
     */
    fun disconnectFeed(perform: () -> Unit) {
        val s = current() ?: return
        // Does nothing unless askToDisconnectFeed set the flag. The toast is set before perform
        // runs, and perform returns nothing, so the toast does not depend on it.
        if (!s.disconnectingFeed) return
        put(s.copy(disconnectingFeed = false,
            toast = "This phone has stopped sending your bank's texts."))
        perform()
    }

    fun issuePairingCode() {
        if (current() == null) return
        viewModelScope.launch {
            val result = api.pairingCode()
            val cur = current() ?: return@launch
            // On success the code is stored in state and kept across fetches, like the secret.
            put(when (result) {
                is ApiResult.Ok -> cur.copy(pairingCode = result.value)
                else -> cur.copy(toast = result.messageOr("Could not make a code."))
            })
        }
    }

    /**
     * Stores the whole device, but revokeDevice later compares only its id.
     */
    fun askToRevokeDevice(device: JsonDevice) {
        val s = current() ?: return
        put(s.copy(revokingDevice = device, toast = null))
    }

    fun cancelRevokeDevice() {
        val s = current() ?: return
        put(s.copy(revokingDevice = null))
    }

    fun revokeDevice(id: String) {
        val s = current() ?: return
        // The id must match the pending confirmation, so a tap on another row is ignored. Busy
        // holds the id rather than a fixed label.
        if (s.revokingDevice?.id != id || s.busy != null) return
        put(s.copy(busy = id, revokingDevice = null, toast = null))
        viewModelScope.launch {
            val result = api.revokeDevice(id)
            val cur = current() ?: return@launch
            put(when (result) {
                is ApiResult.Ok -> cur.copy(
                    busy = null,
                    devices = cur.devices.map {
                        // A revoked device stays in the list with the revokedAt from the server; a
                        // revoked session is removed instead.
                        if (it.id == id) it.copy(revokedAt = result.value.revokedAt) else it
                    },
                    toast = "That phone will stop reporting.",
                )
                else -> cur.copy(busy = null,
                    toast = result.messageOr("Could not revoke that."))
            })
        }
    }

    fun askToRevokeSession(session: JsonSession) {
        val s = current() ?: return
        put(s.copy(revokingSession = session, toast = null))
    }

    fun cancelRevokeSession() {
        val s = current() ?: return
        put(s.copy(revokingSession = null))
    }

    fun revokeSession(id: String) {
        val s = current() ?: return
        if (s.revokingSession?.id != id || s.busy != null) return
        put(s.copy(busy = id, revokingSession = null, toast = null))
        viewModelScope.launch {
            val result = api.revokeSession(id)
            val cur = current() ?: return@launch
            // On success the session is dropped from the list.
            put(when (result) {
                is ApiResult.Ok -> cur.copy(
                    busy = null,
                    sessions = cur.sessions.filter { it.id != id },
                    toast = "Signed out on that device.",
                )
                else -> cur.copy(busy = null,
                    toast = result.messageOr("Could not sign that device out."))
            })
        }
    }

    fun askToSignOut() { _signingOut.value = true }
    fun cancelSignOut() { _signingOut.value = false }

    /**
     * Signs out through [perform], only after [askToSignOut].
     */
    fun signOut(perform: () -> Unit) {
        // Does nothing unless askToSignOut ran. The flag is cleared before perform, so the
        // confirmation ends whatever perform does.
        if (!_signingOut.value) return
        _signingOut.value = false
        perform()
    }

    fun setSellMode(mode: String) {
        if (current() == null) return
        viewModelScope.launch {
            val result = api.setSellMode(mode)
            val cur = current() ?: return@launch
            // On success only sellMode from the reply is copied into tenant, and a null tenant
            // stays null. The toast reports both outcomes.
            put(cur.copy(
                tenant = if (result is ApiResult.Ok)
                    cur.tenant?.copy(sellMode = result.value.sellMode) else cur.tenant,
                toast = if (result is ApiResult.Ok) "Saved." else
                    result.messageOr("Could not save that."),
            ))
        }
    }

    fun askToDeleteAccount() {
        // Opens the confirmation and clears any earlier error.
        _deletingAccount.value = true
        _deleteError.value = null
    }

    fun cancelDeleteAccount() {
        _deletingAccount.value = false
        _deleteError.value = null
    }

    fun deleteAccount(confirmEmail: String, onSuccess: () -> Unit) {
        // Only deleteInProgress guards this; a call while a request is pending returns at once.
        if (_deleteInProgress.value) return
        _deleteInProgress.value = true
        _deleteError.value = null
        viewModelScope.launch {
            val result = api.deleteAccount(confirmEmail)
            // Reset before the result is read, so every outcome ends the in-progress state.
            _deleteInProgress.value = false
            if (result is ApiResult.Ok) {
                // A reply can be Ok and still report deleted false; that is shown as an error, and
                // onSuccess is not called.
                if (result.value.deleted) {
                    _deletingAccount.value = false
                    onSuccess()
                } else {
                    _deleteError.value = "Account could not be deleted."
                }
            } else {
                _deleteError.value = result.messageOr("Could not delete account. Try again.")
            }
        }
    }
}
