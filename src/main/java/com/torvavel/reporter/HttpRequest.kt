package com.torvavel.reporter

/** One request for an [HttpTransport]: the method, full URL, headers and an optional body. */
data class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: String?,
)
