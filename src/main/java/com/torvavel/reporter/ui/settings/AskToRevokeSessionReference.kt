/*
 * Binds a SettingsViewModel to its askToRevokeSession so it can be passed around as a function
 * value taking one JsonSession.
 */
package com.torvavel.reporter.ui.settings

import com.torvavel.reporter.net.JsonSession
import kotlin.jvm.internal.FunctionReferenceImpl

// store function reference as single argument type lambda
internal class AskToRevokeSessionReference(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        SettingsViewModel::class.java,
        "askToRevokeSession",
        "askToRevokeSession(Lcom/torvavel/reporter/net/JsonSession;)V",
        0,
    ),
    (JsonSession) -> Any? {
  /**
   * The receiver is stored as Any and cast on every call, so binding anything but a
   * SettingsViewModel fails only here.
   */
  override fun invoke(session: JsonSession) =
      (receiver as SettingsViewModel).askToRevokeSession(session)
}
