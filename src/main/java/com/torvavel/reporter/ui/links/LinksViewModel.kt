/*
 * Backs the links screen with three state flows: the loaded product list with its result, toast,
 * archive and busy fields, plus one flow for each create form. Each API call runs in
 * viewModelScope, and when it finishes the code re-reads the current list state, so edits made
 * while the call was in flight are kept. Archiving needs two calls in order: askToArchive records
 * the target, then archive must get that same id. A failed one-off create with a duplicate order
 * id is turned back into the earlier link by duplicateResultFrom, which decodes the failure body.
 */
package com.torvavel.reporter.ui.links

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.AppApi
import com.torvavel.reporter.net.JsonProduct
import com.torvavel.reporter.net.messageOr
import com.torvavel.reporter.ui.Loaded

import java.net.URLEncoder

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * One-off links and products: the product list, the two create forms and archiving.
 *
 * A create call only goes out when the button is pressed, and a second press while
 * the first is in flight does nothing.
 */
class LinksViewModel(private val api: AppApi) : ViewModel() {

    /**
     * Starts as Loading; every later action except the form edits needs it to be Content first.
     */
    private val _state = MutableStateFlow<Loaded<LinksState>>(Loaded.Loading)
    val state: StateFlow<Loaded<LinksState>> = _state.asStateFlow()

    private val _oneOff = MutableStateFlow(OneOffForm())
    val oneOff: StateFlow<OneOffForm> = _oneOff.asStateFlow()

    private val _product = MutableStateFlow(ProductForm())
    val product: StateFlow<ProductForm> = _product.asStateFlow()

    /**
     * Null while the state is Loading or Problem, so the dialog, toast and result actions do
     * nothing until a load has succeeded.
     */
    private val content: LinksState? get() = (_state.value as? Loaded.Content)?.value

    /**
     * Editing a form clears its errors; the sending flag is kept as the caller passes it.
     */
    fun onOneOff(f: OneOffForm) { _oneOff.value = f.copy(errors = emptyList()) }
    fun onProduct(f: ProductForm) { _product.value = f.copy(errors = emptyList()) }

    fun reset() {
        _oneOff.value = OneOffForm()
        _product.value = ProductForm()
        // The forms reset even when nothing has loaded yet; the list is only touched when there is
        // content.
        content?.let { _state.value = Loaded.Content(it.copy(result = null, toast = null, archiving = null)) }
    }

    fun load() = fetch(force = false)
    fun refresh() = fetch(force = true)

    private fun fetch(force: Boolean) {
        val prior = content
        // Only a forced refresh with content already shown sets the refreshing flag; load() leaves
        // the current state as it is.
        if (force && prior != null) _state.value = Loaded.Content(prior, refreshing = true)
        viewModelScope.launch {
            when (val r = api.products()) {
                is ApiResult.Ok -> {
                    // Re-read after the call so a result or toast set meanwhile survives, falling
                    // back to the snapshot and then to an empty list; only products are replaced.
                    val carried = content ?: prior ?: LinksState(emptyList())
                    _state.value = Loaded.Content(carried.copy(products = r.value.products))
                }
                is ApiResult.Unauthorized -> _state.value = Loaded.Problem(r.messageOr(""), signedOut = true)
                is ApiResult.NoTenant -> _state.value = Loaded.Problem(r.messageOr(""), noTenant = true)
                else -> if (prior != null) {
                    // With a list already shown, a failed refresh keeps that list and reports
                    // through a toast instead of replacing the screen with a Problem.
                    _state.value = Loaded.Content(
                        (content ?: prior).copy(toast = r.messageOr("Could not refresh your links.")),
                    )
                } else {
                    _state.value = Loaded.Problem(r.messageOr("That did not work. Try again in a moment."))
                }
            }
        }
    }

    // --- One-off link ------------------------------------------------------

    fun createOneOff() {
        val form = _oneOff.value
        if (form.sending) return
        _oneOff.value = form.copy(sending = true, errors = emptyList())
        viewModelScope.launch {
            val r = api.createOneOff(
                amount = form.amount.trim(),
                description = form.description.trim().ifBlank { null },
                orderId = form.orderId.trim().ifBlank { null },
                ttlHours = form.expiryHours.trim().ifBlank { null },
            )
            // If the list never loaded, a new link result still turns the screen into Content with
            // an empty product list.
            val carried = content ?: LinksState(emptyList())
            when (r) {
                is ApiResult.Ok -> {
                    _state.value = Loaded.Content(
                        carried.copy(
                            result = LinkResult(
                                amountPaise = r.value.order.listPaise,
                                description = r.value.order.description,
                                payUrl = r.value.payUrl,
                                shareUrl = r.value.shareUrl,
                            ),
                        ),
                    )
                    // A fresh form also clears sending, which lets the next create go out.
                    _oneOff.value = OneOffForm()
                }
                is ApiResult.Failed -> {
                    // A reused order id means the link already exists; show that one instead.
                    val replay = if (r.code == "duplicate_order_id") duplicateResultFrom(r) else null
                    // Without a replay the list is rewritten unchanged; the form keeps its inputs
                    // and shows the server messages.
                    _state.value = Loaded.Content(replay?.let { carried.copy(result = it) } ?: carried)
                    _oneOff.value = form.copy(sending = false, errors = r.messages)
                }
                else -> {
                    // Other failures also rewrite the list as Content, even if it was Loading or
                    // Problem before.
                    _state.value = Loaded.Content(carried)
                    _oneOff.value = form.copy(sending = false, errors = listOf(r.messageOr("Could not make that link.")))
                }
            }
        }
    }

    // --- Products ----------------------------------------------------------

    fun createProduct() {
        val form = _product.value
        if (form.sending) return
        _product.value = form.copy(sending = true, errors = emptyList())
        viewModelScope.launch {
            val r = api.createProduct(
                name = form.name.trim(),
                amount = form.amount.trim(),
                description = form.description.trim().ifBlank { null },
                ttlHours = form.expiryHours.trim().ifBlank { null },
            )
            // Only the success branch writes this back; failures change just the form.
            val carried = content ?: LinksState(emptyList())
            when (r) {
                is ApiResult.Ok -> {
                    _state.value = Loaded.Content(
                        carried.copy(
                            products = listOf(r.value.product) + carried.products,
                            toast = "Link created.",
                        ),
                    )
                    _product.value = ProductForm()
                }
                is ApiResult.Failed -> _product.value = form.copy(sending = false, errors = r.messages)
                else -> _product.value = form.copy(sending = false, errors = listOf(r.messageOr("Could not make that link.")))
            }
        }
    }

    // --- Archive -----------------------------------------------------------

    fun askToArchive(product: JsonProduct) {
        val c = content ?: return
        _state.value = Loaded.Content(c.copy(toast = null, archiving = product))
    }

    fun dismissArchive() {
        val c = content ?: return
        _state.value = Loaded.Content(c.copy(archiving = null))
    }

    fun archive(id: String) {
        val c = content ?: return
        val target = c.archiving ?: return
        // Ignores a stale id, for example from a dialog that was already dismissed, and any
        // archive still running.
        if (target.id != id || c.busy) return

        // The dialog closes and busy is set before the request, so a repeat tap is turned away by
        // the check above.
        _state.value = Loaded.Content(c.copy(archiving = null, busy = true))
        viewModelScope.launch {
            val r = api.archiveProduct(id)
            // If the list is no longer Content when the call returns, the result is dropped.
            val now = content ?: return@launch
            when (r) {
                is ApiResult.Ok -> _state.value = Loaded.Content(
                    now.copy(
                        busy = false,
                        products = now.products.map { if (it.id == r.value.product.id) r.value.product else it },
                        toast = "Archived. The link stops working.",
                    ),
                )
                else -> _state.value = Loaded.Content(now.copy(busy = false, toast = r.messageOr("Could not archive that.")))
            }
        }
    }

    fun dismissResult() {
        val c = content ?: return
        _state.value = Loaded.Content(c.copy(result = null))
    }

    fun toastShown() {
        val c = content ?: return
        _state.value = Loaded.Content(c.copy(toast = null))
    }
}

/**
 * Unknown keys are ignored, so extra fields in the failure body do not break decoding.
 */
private val duplicateJson = Json { ignoreUnknownKeys = true }

/**
 * The link an earlier attempt already created, read from the body of a
 * duplicate-order failure; null when the body has no usable pay URL.
 */
internal fun duplicateResultFrom(f: ApiResult.Failed): LinkResult? = try {
    // Decoding errors from kotlinx.serialization are subclasses of IllegalArgumentException, so
    // the catch below turns a malformed body into null.
    val body = duplicateJson.decodeFromString(DuplicateBody.serializer(), f.raw)
    if (body.payUrl.isBlank()) {
        null
    } else {
        LinkResult(
            amountPaise = body.listPaise,
            description = null,
            payUrl = body.payUrl,
            shareUrl = "https://wa.me/?text=" + URLEncoder.encode(body.payUrl, "UTF-8"),
        )
    }
} catch (e: IllegalArgumentException) {
    // Null makes the caller keep the carried state and show only the error messages.
    null
}
