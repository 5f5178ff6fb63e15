/*
 * Binds a SessionHolder, not the view model, to its signOut as a function value that takes no
 * arguments.
 */
package com.torvavel.reporter.ui.settings

import com.torvavel.reporter.session.SessionHolder
import kotlin.jvm.internal.FunctionReferenceImpl

// store function reference as zero argument type lambda
internal class SignOutReference(sessionHolder: Any) :
    FunctionReferenceImpl(
        0,
        sessionHolder,
        SessionHolder::class.java,
        "signOut",
        "signOut()V",
        0,
    ),
    () -> Any? {
  /**
   * The receiver must be a SessionHolder; anything else fails with ClassCastException here.
   */
  override fun invoke() = (receiver as SessionHolder).signOut()
}
