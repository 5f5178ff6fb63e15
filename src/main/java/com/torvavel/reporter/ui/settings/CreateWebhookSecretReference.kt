/*
 * Binds a SettingsViewModel to createWebhookSecret as a function value that takes no arguments.
 */
package com.torvavel.reporter.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// store function reference as zero argument type lambda
internal class CreateWebhookSecretReference(viewModel: Any) :
    FunctionReferenceImpl(
        0,
        viewModel,
        SettingsViewModel::class.java,
        "createWebhookSecret",
        "createWebhookSecret()V",
        0,
    ),
    () -> Any? {
  /**
   * The cast runs on each call, so a wrong receiver type fails only when invoked.
   */
  override fun invoke() = (receiver as SettingsViewModel).createWebhookSecret()
}
