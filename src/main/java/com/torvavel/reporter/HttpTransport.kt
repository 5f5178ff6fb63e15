package com.torvavel.reporter

import java.io.IOException

/** Sends HTTP requests; by default only a POST with a body is supported. */
interface HttpTransport {
    @Throws(IOException::class)
    fun post(url: String, headers: Map<String, String>, body: String): HttpResponse

    /**
     * Anything other than a POST with a non-null body throws UnsupportedOperationException unless
     * an implementation overrides send.
     */
    @Throws(IOException::class)
    fun send(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
    ): HttpResponse = if (method == "POST" && body != null) {
        post(url, headers, body)
    } else {
        throw UnsupportedOperationException("$method is not supported by this transport")
    }

    /** Sends [request] through [send]. */
    @Throws(IOException::class)
    fun execute(request: HttpRequest): HttpResponse =
        send(request.method, request.url, request.headers, request.body)
}
