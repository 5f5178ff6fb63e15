package com.torvavel.reporter

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torvavel.reporter.net.AppApi
import com.torvavel.reporter.session.SessionHolder
import com.torvavel.reporter.ui.AppDeps
import com.torvavel.reporter.ui.AppRoot
import com.torvavel.reporter.ui.RouteRequest
import com.torvavel.reporter.ui.RouteRequests
import com.torvavel.reporter.ui.theme.TorvavelTheme

/**
 * The app's one activity: builds the real classes once and shows [AppRoot]. A tapped
 * notification's route extra ([EXTRA_ROUTE]) becomes a [RouteRequest], here and on a new intent.
 */
class MainActivity : ComponentActivity() {
    private val requests = RouteRequests()
    private var request by mutableStateOf<RouteRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = TokenStore(this)
        val session = SessionHolder(store, store)
        val api = AppApi(UrlConnectionTransport(), session::token, Config.APP_BASE_URL)
        val deps = AppDeps(api, session, applicationContext, credentials = store)
        request = requests.of(intent.getStringExtra(EXTRA_ROUTE))
        setContent { TorvavelTheme { AppRoot(deps, request) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        request = requests.of(intent.getStringExtra(EXTRA_ROUTE))
    }

    companion object {
        /** The route a notification asks to open; [Notifier] puts it on the intent. */
        const val EXTRA_ROUTE = "com.torvavel.reporter.ROUTE"
    }
}
