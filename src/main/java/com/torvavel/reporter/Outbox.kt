package com.torvavel.reporter

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable

/** Where [Intake] puts an accepted message. */
interface OutboxSink {
    fun enqueue(sender: String, body: String, receivedAtMs: Long)
}

/** What [Delivery] drains: the oldest rows first, removed by id once answered. */
interface OutboxQueue {
    fun peek(limit: Int): List<OutboxEntry>
    fun delete(ids: List<Long>)
}

/**
 * The local queue of bank messages waiting to be reported, one SQLite table. It survives a
 * restart, so nothing accepted is lost while the phone is offline.
 */
class Outbox(context: Context) : OutboxSink, OutboxQueue, Closeable {
    private val helper = object : SQLiteOpenHelper(context.applicationContext, FILE, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT NOT NULL, " +
                    "body TEXT NOT NULL, received_at_ms INTEGER NOT NULL)",
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    override fun enqueue(sender: String, body: String, receivedAtMs: Long) {
        val row = ContentValues().apply {
            put("sender", sender)
            put("body", body)
            put("received_at_ms", receivedAtMs)
        }
        helper.writableDatabase.insertOrThrow("outbox", null, row)
    }

    override fun peek(limit: Int): List<OutboxEntry> =
        helper.readableDatabase.query(
            "outbox", arrayOf("id", "sender", "body", "received_at_ms"),
            null, null, null, null, "id ASC", limit.toString(),
        ).use { c ->
            buildList { while (c.moveToNext()) add(OutboxEntry(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3))) }
        }

    override fun delete(ids: List<Long>) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            ids.forEach { db.delete("outbox", "id = ?", arrayOf(it.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** How many messages wait. */
    fun count(): Int =
        helper.readableDatabase.rawQuery("SELECT COUNT(*) FROM outbox", null).use { it.moveToFirst(); it.getInt(0) }

    fun clear() {
        helper.writableDatabase.delete("outbox", null, null)
    }

    override fun close() = helper.close()

    private companion object {
        const val FILE = "outbox.db"
    }
}
