package com.torvavel.reporter

/** The text of one bank message as it arrived, all its parts joined. */
class SmsBody(private val text: String) {
    fun value(): String = text
}
