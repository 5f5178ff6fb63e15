/*
 * Binds a SettingsViewModel to its edit method so it can be passed as a function value taking one
 * SettingsPatch.
 */
package com.torvavel.reporter.ui.settings

import com.torvavel.reporter.net.SettingsPatch
import kotlin.jvm.internal.FunctionReferenceImpl

// store function reference as single argument type lambda
internal class EditSettingsReference(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        SettingsViewModel::class.java,
        "edit",
        "edit(Lcom/torvavel/reporter/net/SettingsPatch;)V",
        0,
    ),
    (SettingsPatch) -> Any? {
  /**
   * The patch is handed straight to edit; a receiver that is not a SettingsViewModel fails with
   * ClassCastException here.
   */
  override fun invoke(patch: SettingsPatch) =
      (receiver as SettingsViewModel).edit(patch)
}
