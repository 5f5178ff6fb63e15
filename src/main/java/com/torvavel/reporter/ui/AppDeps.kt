package com.torvavel.reporter.ui

import android.content.Context
import com.torvavel.reporter.ApiClient
import com.torvavel.reporter.Credentials
import com.torvavel.reporter.TokenStore
import com.torvavel.reporter.UrlConnectionTransport
import com.torvavel.reporter.net.AppApi
import com.torvavel.reporter.session.SessionHolder

/**
 * The capabilities the whole app draws on, built once and handed down together.
 *
 * A value with no behavior of its own widens without touching anything that merely
 * forwards it.
 */
class AppDeps(
    val api: AppApi,
    val session: SessionHolder,
    val context: Context,
    // Defaults to the stored credentials and a URL-connection client; both can be replaced.
    val credentials: Credentials = TokenStore(context),
    val pairApi: ApiClient = ApiClient(UrlConnectionTransport()),
)
