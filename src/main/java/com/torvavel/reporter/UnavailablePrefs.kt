package com.torvavel.reporter

import android.content.SharedPreferences

/**
 * Non-destructive placeholder returned when EncryptedSharedPreferences open fails with a
 * plausibly transient KeyStore error. Every read and [edit] throws
 * [CredentialsUnavailableException] so callers can surface "temporarily unavailable" instead of
 * reporting credentials as reset or not configured.
 */
class UnavailablePrefs(
    val cause: Throwable? = null,
) : SharedPreferences {
    /**
     * Returning Nothing lets every typed getter delegate here.
     */
    private fun unavailable(): Nothing =
        throw CredentialsUnavailableException("credentials temporarily unavailable", cause)

    override fun getAll(): MutableMap<String, *> = unavailable()

    /**
     * defValue is ignored on purpose; returning it would make the credentials look unset.
     */
    override fun getString(key: String?, defValue: String?): String? = unavailable()

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? = unavailable()

    override fun getInt(key: String?, defValue: Int): Int = unavailable()

    override fun getLong(key: String?, defValue: Long): Long = unavailable()

    override fun getFloat(key: String?, defValue: Float): Float = unavailable()

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = unavailable()

    override fun contains(key: String?): Boolean = unavailable()

    /**
     * Throwing here prevents writes that would look like a successful save.
     */
    override fun edit(): SharedPreferences.Editor = unavailable()

    /**
     * The listener is dropped, so it never fires, even after the store becomes readable again.
     */
    override fun registerOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?,
    ) {
        // no-op; store is temporarily unavailable
    }

    override fun unregisterOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?,
    ) {
        // no-op; store is temporarily unavailable
    }
}
