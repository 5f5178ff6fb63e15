/*
 * Remembers in private shared preferences whether the SMS prompt was shown: everAsked reads a flag
 * that defaults to false, and record sets it true.
 */
package com.torvavel.reporter

import android.content.Context
import android.content.SharedPreferences

/**
 * Has the merchant seen the SMS prompt yet?
 */
class SmsPrompt(prefsFactory: () -> SharedPreferences) {
    // Created on first use.
    private val prefs by lazy(prefsFactory)

    constructor(context: Context) : this({
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    })

    fun everAsked(): Boolean = prefs.getBoolean(KEY, false)

    fun record() {
        // apply writes to disk in the background, but the in-memory value changes at once.
        prefs.edit().putBoolean(KEY, true).apply()
    }

    companion object {
        const val FILE = "permissions"
        const val KEY = "sms_asked"
    }
}
