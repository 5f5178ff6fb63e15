package com.torvavel.reporter

import android.content.Context
import android.content.SharedPreferences

/**
 * Gate for the POST_NOTIFICATIONS dialog: remembers whether the user has already been asked.
 */
class NotificationPrompt(prefsFactory: () -> SharedPreferences) {
  // The real file is only opened on first read.
  private val prefs by lazy(prefsFactory)

  /**
   * Reads false until record() has run, including before the preferences file exists.
   */
  fun everAsked(): Boolean = prefs.getBoolean(KEY, false)

  /** Record that the request has been made. */
  fun record() {
    // apply() writes in the background, so a read straight after in this process already sees
    // true.
    prefs.edit().putBoolean(KEY, true).apply()
  }

  companion object {
    const val FILE = "permissions"
    const val KEY = "notifications_asked"
  }

  constructor(context: Context) : this({ context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE) })
}
