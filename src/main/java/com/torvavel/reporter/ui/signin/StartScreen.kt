/*
 * Runs the first-run account setup and then shows the new API key. StartScreen reads two
 * StateFlows from StartViewModel: form drives the input fields, errors and button, and created
 * decides which view appears. Edits and the submit tap go back through the model's callbacks. Once
 * created becomes non-null, the form is replaced by ApiKeyOnce. onCreated is called only from its
 * Continue button, so the caller decides when to move on.
 */
package com.torvavel.reporter.ui.signin

import android.os.Build
import android.content.ClipData
import android.content.ClipboardManager
import android.os.PersistableBundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.torvavel.reporter.net.TenantCreated
import com.torvavel.reporter.ui.components.BannerKind
import com.torvavel.reporter.ui.components.MlBanner
import com.torvavel.reporter.ui.components.MlButton
import com.torvavel.reporter.ui.components.MlButtonKind
import com.torvavel.reporter.ui.components.MlCard
import com.torvavel.reporter.ui.components.MlTextField
import com.torvavel.reporter.ui.theme.Ml
import com.torvavel.reporter.ui.theme.MlSpace
import com.torvavel.reporter.ui.theme.MlType

/**
 * First run: sets up the account. Once it is created, this screen is the only
 * place the API key is ever shown, so it is the one chance to copy it.
 */
@Composable
fun StartScreen(model: StartViewModel, onCreated: (TenantCreated) -> Unit) {
    // Each new value of either flow recomposes the screen. A non-null created switches the
    // Column's content from the form to the key view.
    val form by model.form.collectAsState()
    val created by model.created.collectAsState()

    Column(
      Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState())
        .padding(horizontal = MlSpace.s4, vertical = MlSpace.s6).testTag("screen-start"),
      verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

      // Copying the delegated property into a local val lets the null check smart-cast it to
      // TenantCreated.
      val result = created
      if (result != null) ApiKeyOnce(result, onCreated) else {
        Text("Set up your account", color = Ml.colors.fg, fontSize = MlType.t3,
          fontWeight = FontWeight.Bold)
        Text("Payments go straight into your own bank account. We never hold your money.",
          color = Ml.colors.muted, fontSize = MlType.t0,
          modifier = Modifier.padding(top = MlSpace.s2))

        // One danger banner is drawn per error string, in list order. An empty list draws none.
        form.errors.forEach { MlBanner(BannerKind.DANGER, it) }

        MlTextField("Business name", form.name, model::onName,
          "What your customers see on the pay page.",
          modifier = Modifier.testTag("start-name"))
        MlTextField("Payee VPA", form.payeeVpa, model::onVpa,
          "The UPI id money should land in, like kadai@okhdfcbank.",
          modifier = Modifier.testTag("start-vpa"))
        MlTextField("Payee name", form.payeeName, model::onPayeeName,
          "The name your bank shows for that id.",
          modifier = Modifier.testTag("start-payee"))

        // While form.sending is true, the label reads "Creating…" and enabled is passed as false,
        // so a second tap cannot start another submit mid-request.
        MlButton(
          if (form.sending) "Creating\u2026" else "Create my account",
          onClick = model::submit,
          enabled = !form.sending,
          modifier = Modifier.padding(top = MlSpace.s2),
        )
      }
    }
}

/**
 * Called inside StartScreen's Column, so its texts, banner, card and buttons stack vertically
 * there.
 */
@Composable
private fun ApiKeyOnce(created: TenantCreated, onCreated: (TenantCreated) -> Unit) {
  // The context is read during composition because a composition local cannot be read inside the
  // onClick lambda.
  val context = LocalContext.current

  Text("${created.tenant.name} is ready", color = Ml.colors.fg, fontSize = MlType.t3,
    fontWeight = FontWeight.Bold,
    modifier = Modifier.testTag("start-created"))

  MlBanner(BannerKind.SUCCESS,
    "This is your API key. It is shown once and cannot be read again. Copy it " +
      "now if you are going to use the API; if you are not, you can make a new " +
      "one any time in Settings.")

  // Selectable so it can be copied by hand as well as by the button.
  MlCard {
    SelectionContainer {
      Text(created.apiKey, color = Ml.colors.fg, fontSize = MlType.t0,
        fontFamily = FontFamily.Monospace)
    }
  }

  MlButton("Copy key", onClick = {
    val data = ClipData.newPlainText("torvavel API key", created.apiKey)
    // Mark the clip as sensitive so the system does not preview the key.
    if (Build.VERSION.SDK_INT >= 33) {
      // On API levels below 33 the clip is set without this flag.
      data.description.extras = PersistableBundle().apply {
        // This key is the platform's ClipDescription.EXTRA_IS_SENSITIVE value.
        putBoolean("android.content.extra.IS_SENSITIVE", true)
      }
    }
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(data)
  }, kind = MlButtonKind.SECONDARY)

  // The same TenantCreated is passed back unchanged. The caller gets the key only if it keeps this
  // object.
  MlButton("Continue", onClick = { onCreated(created) },
    modifier = Modifier.padding(top = MlSpace.s2))
}
