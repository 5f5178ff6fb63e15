// STAND-IN for the phone's SMS inbox: a ContentProvider answering Telephony.Sms.Inbox queries
// (address, body, date) from rows a run puts in, with the `date >= ?` selection and the date
// order Backfill passes. Registered under the "sms" authority by a Robolectric run.
package com.torvavel.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony

class SmsInbox : ContentProvider() {
    data class Row(val address: String, val body: String, val date: Long)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE)
        var rows = synchronized(ROWS) { ROWS.toList() }
        if (selection == "${Telephony.Sms.DATE} >= ?") rows = rows.filter { it.date >= args!![0].toLong() }
        rows = if (sortOrder?.endsWith("DESC") == true) rows.sortedByDescending { it.date } else rows.sortedBy { it.date }
        val cursor = MatrixCursor(columns)
        for (r in rows) {
            cursor.addRow(columns.map { c -> when (c) { Telephony.Sms.ADDRESS -> r.address; Telephony.Sms.BODY -> r.body; Telephony.Sms.DATE -> r.date; else -> null } })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        val ROWS = ArrayList<Row>()
    }
}
