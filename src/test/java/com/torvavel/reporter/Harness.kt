package com.torvavel.reporter

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.torvavel.reporter.net.ApiResult
import com.torvavel.reporter.net.AppApi
import com.torvavel.stubs.AccountServer
import com.torvavel.stubs.FakeAndroidKeyStore
import com.torvavel.stubs.SmsInbox
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * What every run shares: the stand-in server (one per JVM, the API root setting pointed at it),
 * the key store, the SMS inbox and a synchronous WorkManager.
 */
object Harness {
    val server: AccountServer by lazy {
        AccountServer.start().also { System.setProperty(Config.API_ROOT_PROPERTY, it.url) }
    }
    private val emails = AtomicInteger()

    val context: Context get() = ApplicationProvider.getApplicationContext<Application>()

    fun setUp() {
        server
        FakeAndroidKeyStore.install()
        synchronized(SmsInbox.ROWS) { SmsInbox.ROWS.clear() }
        Robolectric.setupContentProvider(SmsInbox::class.java, "sms")
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    fun freshEmail() = "owner${emails.incrementAndGet()}.${System.nanoTime() % 100000}@shop.example"

    fun appApi(token: () -> String?) = AppApi(UrlConnectionTransport(), token, Config.APP_BASE_URL)

    /** Signs an account in through the app's own API and keeps the session in the phone's store. */
    fun signIn(email: String = freshEmail(), business: String? = "Asha Stores"): String = runBlocking {
        val open = appApi { null }
        open.requestSignIn(email)
        val redeemed = (open.redeem(email, server.lastCode(email)!!, "Test phone") as ApiResult.Ok).value
        TokenStore(context).saveSession(redeemed.sessionToken, email, redeemed.expiresAt)
        if (business != null) {
            appApi { redeemed.sessionToken }.createTenant(business, "asha@hdfcbank", "Asha Rao")
        }
        redeemed.sessionToken
    }

    /** An HDFC credit alert for [paise], with its own reference number. */
    fun creditSms(paise: Long, rrn: String = (100000000000L + System.nanoTime() % 899999999999L).toString()) =
        "Rs.${paise / 100}.${"%02d".format(paise % 100)} credited to HDFC Bank A/c XX1234 on 17-12-26 from VPA " +
            "buyer@okaxis (UPI Ref No $rrn)"

    /** Every text on screen, one a line, and a PNG of every window under target/screenshots. */
    fun show(rule: ComposeTestRule, name: String): String {
        val texts = rule.onRoot(useUnmergedTree = true).printToString()
        val roots = windowRoots().filter { it.width > 0 && it.height > 0 }
        val first = roots.first()
        val bmp = Bitmap.createBitmap(first.width, first.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        for (root in roots) {
            val loc = IntArray(2).also { root.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(loc[0].toFloat(), loc[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        val out = File("target/screenshots/$name.png").absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
        return texts.lines().filter { "Text = '[" in it }.joinToString("\n") { it.substringAfter("Text = ").trim() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val instance = wmg.getMethod("getInstance").invoke(null)
        val field = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        return ArrayList(field.get(instance) as List<View>)
    }
}
