/*
 * Binds a SettingsViewModel to rotateKey as a function value that takes no arguments.
 */
package com.torvavel.reporter.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// store function reference as zero argument type lambda
internal class RotateKeyReference(viewModel: Any) :
    FunctionReferenceImpl(
        0,
        viewModel,
        SettingsViewModel::class.java,
        "rotateKey",
        "rotateKey()V",
        0,
    ),
    () -> Any? {
  /**
   * The cast runs on each call, and the Unit result comes back as Any?.
   */
  override fun invoke() = (receiver as SettingsViewModel).rotateKey()
}
