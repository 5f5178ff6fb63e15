@file:JvmName("SignInViewModelKt")

package com.torvavel.reporter.ui.signin

/** A shape check, not a validity check. */
fun isPlausibleEmail(v: String): Boolean {
    val e = v.trim()
    return e.length in 6..320 && ' ' !in e && e.matches(Regex("^[^@]+@[^@.]+\\.[^@]+$"))
}

/** True when the code is exactly six digits, leading zeros included. */
fun isSixDigits(v: String): Boolean = v.matches(Regex("^[0-9]{6}$"))
