/*
 * Holds a start form's name, payee fields, errors and in-flight flag.
 */
package com.torvavel.reporter.ui.signin

data class StartForm(
    val name: String = "",
    val payeeVpa: String = "",
    val payeeName: String = "",
    val errors: List<String> = emptyList(),
    val sending: Boolean = false,
)
