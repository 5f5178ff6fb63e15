/*
 * Implements SharedPreferences over a HashMap that lives only as long as this object. Reads and
 * commits lock on the map itself. An editor stages its puts in its own map and applies them only
 * on commit, after which registered listeners are called outside the lock. Nothing is converted
 * between types, because each getter casts what was stored.
 */
package com.torvavel.reporter

import android.content.SharedPreferences

/**
 * The in-memory store [safeEncryptedCredentials] falls back to when the encrypted file cannot be
 * opened even after a wipe: the app keeps working for this process, and nothing is written to
 * disk in the clear.
 */
class FallbackPrefs : SharedPreferences {
    private val values = HashMap<String, Any?>()
    private val listeners = LinkedHashSet<SharedPreferences.OnSharedPreferenceChangeListener>()

    /**
     * Returns a copy, so callers can iterate it while another thread commits.
     */
    override fun getAll(): MutableMap<String, *> = synchronized(values) { HashMap(values) }
    override fun getString(key: String?, defValue: String?): String? = get(key) ?: defValue
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        (get<Set<String>>(key))?.toMutableSet() ?: defValues
    override fun getInt(key: String?, defValue: Int): Int = get(key) ?: defValue
    override fun getLong(key: String?, defValue: Long): Long = get(key) ?: defValue
    override fun getFloat(key: String?, defValue: Float): Float = get(key) ?: defValue
    override fun getBoolean(key: String?, defValue: Boolean): Boolean = get(key) ?: defValue
    override fun contains(key: String?): Boolean = synchronized(values) { values.containsKey(key) }

    @Suppress("UNCHECKED_CAST")
    private fun <T> get(key: String?): T? = synchronized(values) { values[key] as T? }

    override fun edit(): SharedPreferences.Editor = object : SharedPreferences.Editor {
        // Staged values, where a null stands for a removal that commit turns into removing the
        // key.
        private val changes = HashMap<String, Any?>()
        private var clearFirst = false
        override fun putString(key: String, value: String?) = apply { changes[key] = value }
        override fun putStringSet(key: String, values: MutableSet<String>?) = apply { changes[key] = values?.toSet() }
        override fun putInt(key: String, value: Int) = apply { changes[key] = value }
        override fun putLong(key: String, value: Long) = apply { changes[key] = value }
        override fun putFloat(key: String, value: Float) = apply { changes[key] = value }
        override fun putBoolean(key: String, value: Boolean) = apply { changes[key] = value }
        override fun remove(key: String) = apply { changes[key] = null }
        override fun clear() = apply { clearFirst = true }
        override fun commit(): Boolean {
            synchronized(values) {
                // The clear runs before the staged changes, so clear() followed by putInt("a", 1)
                // leaves only a.
                if (clearFirst) values.clear()
                changes.forEach { (k, v) -> if (v == null) values.remove(k) else values[k] = v }
            }
            // One callback per key put or removed in this edit, over a snapshot of the listener
            // set, so a callback may unregister itself.
            changes.keys.forEach { k -> listeners.toList().forEach { it.onSharedPreferenceChanged(this@FallbackPrefs, k) } }
            return true
        }
        override fun apply() {
            // Runs synchronously here, doing the same work as commit and dropping its result.
            commit()
        }
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        listeners.add(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        listeners.remove(listener)
    }
}
