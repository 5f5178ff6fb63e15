/*
 * Keeps a rolling log of text lines in private SharedPreferences as one JSON array, each entry
 * stamped by the injected clock. The record method rereads the stored list, appends, trims and
 * commits under one lock shared by every instance. The recent method decodes the array, and clear
 * wipes the whole file.
 */
package com.torvavel.reporter

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's own short history: the last [Config.EVENT_LOG_SIZE] lines with the time each was
 * written, oldest first.
 */
class EventLog(context: Context, private val now: () -> Long = System::currentTimeMillis) {
    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    data class Item(val atMs: Long, val line: String)

    fun record(line: String) = synchronized(LOCK) {
        // With a limit of 3 and a, b, c stored, recording d keeps b, c, d, because the oldest
        // lines fall off the front.
        val kept = (recent() + Item(now(), line)).takeLast(Config.EVENT_LOG_SIZE)
        val array = JSONArray()
        kept.forEach { array.put(JSONObject().put("at_ms", it.atMs).put("line", it.line)) }
        prefs.edit().putString(KEY, array.toString()).commit()
        Unit
    }

    fun recent(): List<Item> {
        val array = JSONArray(prefs.getString(KEY, null) ?: return emptyList())
        return (0 until array.length()).map { array.getJSONObject(it).let { o -> Item(o.getLong("at_ms"), o.getString("line")) } }
    }

    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val FILE = "event_log"
        const val KEY = "lines"
        val LOCK = Any()
    }
}
