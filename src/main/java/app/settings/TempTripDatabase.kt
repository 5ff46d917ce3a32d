/*
 * Opens the trip database file named by DB_NAME and offers one operation, clearTrips, which
 * deletes every row of its trips table. onCreate and onUpgrade do nothing, so a file created here
 * holds no tables at all.
 */
package app.settings

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.slf4j.LoggerFactory

class TempTripDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    private val log = LoggerFactory.getLogger(TempTripDatabase::class.java)

    /**
     * Any failure, such as the table not existing because onCreate creates none, is caught as
     * Throwable and dropped, so this call never reports an error.
     */
    fun clearTrips() {
        try {
            val db = writableDatabase
            // With no where-clause every row is deleted, but the table itself stays.
            db.delete(TABLE_NAME, null, null)
        } catch (ignored: Throwable) {
        }
    }

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        private const val DB_VERSION = 1
        private const val DB_NAME = "taxiandroidtripdb"
        private const val TABLE_NAME = "trips"
        private const val COLUMN_ORDER_ID = "orderId"
        private const val COLUMN_COST = "cost"
        private const val COLUMN_DISTANCE = "distance"
        private const val COLUMN_ALL_DISTANCE = "alldistance"
        private const val COLUMN_IDLE_PERIOD = "idleperiod"
        private const val COLUMN_TIME_TRIP = "timetrip"
        private const val COLUMN_TARIFF_IDX = "idtariff"
        private const val COLUMN_START_TIME = "starttime"
        private const val COLUMN_END_TIME = "endtime"
        private const val COLUMN_FREE_STAND = "freestand"
    }
}
