/*
 * Keeps at most one PacketClientEventRequest in a local SQLite table so it can be restored later.
 * save clears the table before inserting, so only the latest event survives. load rebuilds the
 * table if querying it fails and returns null when nothing is stored. onCreate creates nothing, so
 * the table first appears through load's repair path.
 */
package app.settings

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import rhen.taxiandroid.protocol.PacketClientEventRequest

class EventStore(context: Context) : SQLiteOpenHelper(context, EventsDatabase.databaseName, null,
    EventsDatabase.databaseVersion) {

    private val log = org.slf4j.LoggerFactory.getLogger(EventStore::class.java)

    fun save(ev: PacketClientEventRequest?) {
        // Clearing happens even for a null event, so save(null) just empties the store.
        clear()

        if (ev == null) return

        val db = writableDatabase
        val values = ContentValues()
        values.put(eventColumn, ev.event)
        values.put(orderIdColumn, ev.orderid)
        db.insert(tableName, null, values)
        log.info("Сохранение события : " + ev)
    }

    fun clear() {
        // Deleting from a missing table throws, and every Throwable is swallowed here, so clear
        // then does nothing.
        try {
            val db = writableDatabase
            db.delete(tableName, null, null)
        } catch (se: Throwable) {
            // ignore
        }

        log.info("Удаление сохраненного события  ")
    }

    fun load(): PacketClientEventRequest? {
        // This placeholder is returned only when rows exist, and in that case the loop always
        // replaces it.
        var result = PacketClientEventRequest("", 0)
        val db = writableDatabase

        // A probe query that fails, for example on a missing table or column, drops the table and
        // recreates it empty.
        try {
            db.query(
                tableName,
                arrayOf(eventColumn, orderIdColumn),
                null, null, null, null, null
            ).close()
        } catch (e: Exception) {
            // создаём заново
            db.execSQL("DROP TABLE IF EXISTS $tableName")
            db.execSQL(createTableSql)
        }

        var cursor: Cursor? = null
        try {
            cursor = db.query(
                tableName,
                arrayOf(eventColumn, orderIdColumn),
                null, null, null, null, null
            )
        } catch (_: Exception) { /* ignore */
        }

        if (cursor == null || cursor.count == 0) {
            cursor?.close()
            return null
        }

        // With more than one row, the loop keeps the last row it reads.
        if (cursor.moveToFirst()) {
            do {
                val eventIdx = cursor.getColumnIndex(eventColumn)
                val orderIdx = cursor.getColumnIndex(orderIdColumn)
                val eventText = cursor.getString(eventIdx)
                val orderId = cursor.getInt(orderIdx)

                val restored = PacketClientEventRequest(eventText, orderId)
                result = restored
                log.info("Восстановление event : " + restored.event)
            } while (cursor.moveToNext())
        }

        if (!cursor.isClosed) cursor.close()
        return result
    }

    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        /**
         * These names are shared by save, clear, the probe and repair queries and the read query.
         */
        private val tableName = "tblevent"
        private val eventColumn = "event"
        private val orderIdColumn = "orderid"

        private val createTableSql =
            "create table $tableName ( $eventColumn text, $orderIdColumn integer );"
    }

}
