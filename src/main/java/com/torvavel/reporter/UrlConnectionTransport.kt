/*
 * Sends one HTTP request per call over HttpURLConnection and returns its status and body as text.
 * The post method only fixes the method and hands off to send. That method sets connect and read
 * timeouts, writes a UTF-8 JSON body when one is given and disconnects in every case.
 */
package com.torvavel.reporter

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** [HttpTransport] over the platform's HttpURLConnection, for every method the app sends. */
class UrlConnectionTransport(
    private val timeoutMs: Int = 15_000,
) : HttpTransport {
    @Throws(IOException::class)
    override fun post(url: String, headers: Map<String, String>, body: String): HttpResponse =
        send("POST", url, headers, body)

    @Throws(IOException::class)
    override fun send(method: String, url: String, headers: Map<String, String>, body: String?): HttpResponse {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("Accept", "application/json")
            // Caller headers come after the default Accept, so they can replace it.
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                // Set after the caller's headers, so this Content-Type wins over any the caller
                // passed.
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Error statuses carry their body on the error stream.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            // A missing stream yields an empty string, and a 404 with body {"error":"x"} returns
            // HttpResponse(404, that body).
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return HttpResponse(code, text)
        } finally {
            conn.disconnect()
        }
    }
}
