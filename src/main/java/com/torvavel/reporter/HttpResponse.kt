/*
 * Holds the status code and text body that each HttpTransport call returns.
 */
package com.torvavel.reporter

data class HttpResponse(val code: Int, val body: String)
