/*
 * Binds a SettingsViewModel to cancelRevokeSession as a function value that takes no arguments.
 */
package com.torvavel.reporter.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// store function reference as zero argument type lambda
internal class CancelRevokeSessionReference(viewModel: Any) :
    FunctionReferenceImpl(
        0,
        viewModel,
        SettingsViewModel::class.java,
        "cancelRevokeSession",
        "cancelRevokeSession()V",
        0,
    ),
    () -> Any? {
  /**
   * The cast runs on each call, so a wrong receiver type fails only when invoked.
   */
  override fun invoke() = (receiver as SettingsViewModel).cancelRevokeSession()
}
