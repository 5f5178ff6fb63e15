package com.torvavel.reporter.ui

import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.messageOr

/** Maps an API result onto Loaded, the same way for every screen. */
fun <T, R> ApiResult<T>.toLoaded(transform: (T) -> R): Loaded<R> = when (this) {
    is ApiResult.Ok -> Loaded.Content(transform(value))
    // Only this case and NoTenant set signedOut or noTenant, and their fallback message is
    // empty.
    ApiResult.Unauthorized -> Loaded.Problem(this.messageOr(""), signedOut = true)
    is ApiResult.NoTenant -> Loaded.Problem(this.messageOr(""), noTenant = true)
    else -> Loaded.Problem(this.messageOr("That did not work. Try again in a moment."))
}

/** Most loads want the body unchanged. */
fun <T> ApiResult<T>.toLoaded(): Loaded<T> = toLoaded(transform = { value -> value })
