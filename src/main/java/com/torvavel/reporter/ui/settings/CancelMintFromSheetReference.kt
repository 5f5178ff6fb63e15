/*
 * Binds a SettingsViewModel to cancelMint, the same method CancelMintReference targets, as a
 * no-argument function value.
 */
package com.torvavel.reporter.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// store function reference as zero argument type lambda
internal class CancelMintFromSheetReference(viewModel: Any) :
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
   * Throws ClassCastException here if the bound receiver is not a SettingsViewModel.
   */
  override fun invoke() = (receiver as SettingsViewModel).cancelMint()
}
