package com.torvavel.reporter.ui.links

import com.torvavel.reporter.net.ApiResult

import java.net.URLEncoder

import kotlinx.serialization.json.Json

/**
 * Error bodies may carry extra fields; those are skipped rather than failing the decode.
 */
private val duplicateJson = Json { ignoreUnknownKeys = true }

/**
 * The link an earlier attempt already created, read from the body of a
 * duplicate-order failure; null when the body has no usable pay URL.
 */
internal fun duplicateResultFrom(f: ApiResult.Failed): LinkResult? = try {
    // A malformed or mismatched body throws a subclass of IllegalArgumentException, which yields
    // null.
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
    null
}
