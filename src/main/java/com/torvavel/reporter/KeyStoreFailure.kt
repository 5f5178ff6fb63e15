/*
 * Two-value enum: a failure is either TRANSIENT or CORRUPTION, nothing else.
 */
package com.torvavel.reporter

enum class KeyStoreFailure { TRANSIENT, CORRUPTION }
