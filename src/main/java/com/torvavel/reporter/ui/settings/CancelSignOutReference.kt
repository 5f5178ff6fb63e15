/*
 * Binds a SettingsViewModel to cancelSignOut as a function value that takes no arguments.
 */
package com.torvavel.reporter.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// store function reference as zero argument type lambda
internal class CancelSignOutReference(viewModel: Any) :
    FunctionReferenceImpl(
        0,
        viewModel,
        SettingsViewModel::class.java,
        "cancelSignOut",
        "cancelSignOut()V",
        0,
    ),
    () -> Any? {
  /**
   * The cast runs on each call, and the Unit result comes back as Any?.
   */
  override fun invoke() = (receiver as SettingsViewModel).cancelSignOut()
}
