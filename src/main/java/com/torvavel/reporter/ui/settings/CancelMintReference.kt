/*
 * Binds a SettingsViewModel to cancelMint as a no-argument function value; the descriptor
 * cancelMint()V means no parameters and a void return.
 */
package com.torvavel.reporter.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// store function reference as zero argument type lambda
internal class CancelMintReference(viewModel: Any) :
    FunctionReferenceImpl(
        0,
        viewModel,
        SettingsViewModel::class.java,
        "cancelMint",
        "cancelMint()V",
        0,
    ),
    () -> Any? {
  /**
   * The Unit result is returned as Any?.
   */
  override fun invoke() = (receiver as SettingsViewModel).cancelMint()
}
