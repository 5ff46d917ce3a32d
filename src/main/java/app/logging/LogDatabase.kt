/*
 * Stores pending log lines in a SQLite table of message text and millisecond time, indexed on
 * time. RemoteLogAppender inserts rows, reads the oldest ones in batches, deletes them once
 * uploaded, and trims the table to a size cap. The four data methods each catch and log their own
 * errors, so a failure shows up as an empty batch or a skipped write rather than an exception.
 */
package app.logging

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class LogDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    private val tag = "LogDbOpenHelper"

    // keeps only the newest MAX_ROWS entries
    fun deleteOld() {
        val startTime = System.currentTimeMillis()
        try {
            val db = this.writableDatabase
            // The subquery picks the time of the 20001st newest row (offset MAX_ROWS, one row),
            // and rows at or before that time are deleted, leaving at most 20000. With 20000 or
            // fewer rows the subquery yields NULL, the comparison is never true, and nothing is
            // deleted.
            val count = db.delete(TABLE, "$COLUMN_TIME <= (select $COLUMN_TIME from $TABLE order by $COLUMN_TIME desc limit $MAX_ROWS,1)", emptyArray())
            Log.d(tag, "deleteOutDate count = $count")
        } catch (th: Throwable) {
            Log.e(tag, "deleteOutDate", th)
        }
        Log.d(tag, "deleteOutDate time = ${(System.currentTimeMillis() - startTime)}")
    }

    fun selectBatch(count: Int): List<LogEntry> {
        val startTime = System.currentTimeMillis()
        val logs = ArrayList<LogEntry>()
        try {
            val db = this.writableDatabase
            var cursor: Cursor? = null
            try {
                val columns = arrayOf(COLUMN_MESSAGE, COLUMN_TIME)
                // Returns the oldest rows first: results are sorted by ascending time and cut at
                // the row limit, so selectBatch(5000) on 12000 rows returns the 5000 earliest.
                cursor = db.query(TABLE, columns, null, null, null, null, COLUMN_TIME, count.toString())
            } catch (e: Exception) {
                // table is broken: recreate it
                db.execSQL(DROP_SQL)
                db.execSQL(CREATE_SQL)
                db.execSQL(INDEX_SQL)
            }
            logs.clear()
            // After a failed query the table has just been rebuilt empty, so an empty list is
            // returned.
            if (cursor == null) return logs
            if (cursor.moveToFirst()) {
                do {
                    val message = cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE))
                    val time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME))
                    logs.add(LogEntry(message, time))
                } while (cursor.moveToNext())
            }
            if (!cursor.isClosed) cursor.close()
        } catch (e: Exception) {
            Log.e(tag, "select", e)
        }
        Log.d(tag, "select count = ${logs.size}")
        Log.d(tag, "select time = ${(System.currentTimeMillis() - startTime)}")
        return logs
    }

    fun insert(message: String, timeStamp: Long) {
        try {
            val db = this.writableDatabase
            val values = ContentValues()
            values.put(COLUMN_MESSAGE, message)
            values.put(COLUMN_TIME, timeStamp)
            db.insert(TABLE, null, values)
        } catch (e: Exception) {
            Log.e(tag, "add", e)
        }
    }

    /**
     * Removes every row with a time at or before timeStamp. The appender passes the time of the
     * last, newest row of a batch it has sent.
     */
    fun deleteBefore(timeStamp: Long) {
        val startTime = System.currentTimeMillis()
        try {
            val db = this.writableDatabase
            val where = "$COLUMN_TIME<=?"
            val values = arrayOf(timeStamp.toString())
            val count = db.delete(TABLE, where, values)
            Log.d(tag, "delete count = $count")
        } catch (th: Throwable) {
            Log.e(tag, "delete", th)
        }
        Log.d(tag, "delete time= ${(System.currentTimeMillis() - startTime)}")
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_SQL)
        db.execSQL(INDEX_SQL)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        private const val DB_VERSION = 1
        private const val DB_NAME = "limelog"
        private const val TABLE = "loghistory"
        private const val COLUMN_MESSAGE = "message"
        private const val COLUMN_TIME = "time"
        private const val CREATE_SQL = "create table $TABLE ($COLUMN_MESSAGE text, $COLUMN_TIME long)"
        private const val INDEX_SQL = "create index ${TABLE}_${COLUMN_TIME}_idx on $TABLE ($COLUMN_TIME)"
        private const val DROP_SQL = "drop table if exists $TABLE"
        /**
         * Row cap kept by deleteOld, and also the OFFSET in its subquery.
         */
        private const val MAX_ROWS = 20000
    }
}
