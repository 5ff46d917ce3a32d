/*
 * Stores finished trips as rows of one SQLite table and reads them back as TripInfo objects.
 * insertTrip flattens a TripInfo into columns, writing money values as doubles, times as epoch
 * milliseconds and two nested lists as JSON text; selectTrips reverses this, falling back to a
 * second parser or an empty list when the JSON cannot be read. deleteAllTrips empties the table.
 * The schema is defined in two places that must agree: SQL_CREATE_TABLE for new installs and the
 * step-by-step column additions in onUpgrade for older files, with DB_VERSION naming the last
 * step.
 */
package app.settings

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.tariff.parse.TripMInfoListParser
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import org.slf4j.LoggerFactory
import rhen.taxiandroid.protocol.RoutePartGpsData as RoutePartData
import rhen.taxiandroid.protocol.RoutePartDataList
import rhen.taxiandroid.protocol.TripInfo
import rhen.taxiandroid.protocol.TripMInfo
import java.math.BigDecimal
import java.sql.Date
import java.util.Vector

class TripDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    private val log = LoggerFactory.getLogger(TripDatabase::class.java)

    /**
     * Shared by insertTrip and selectTrips so both JSON columns are written and read with the same
     * settings; the Kotlin module lets Jackson build Kotlin classes through their constructors.
     */
    private val objectMapper = ObjectMapper()
        .registerModule(KotlinModule())

    /**
     * Returns every stored trip in cursor order, or an empty list when the query fails, in which
     * case the table is dropped and recreated first.
     */
    fun selectTrips(): List<TripInfo> {
        val tripList: MutableList<TripInfo> = ArrayList()
        var tripInfo: TripInfo
        val db = writableDatabase
        var c: Cursor? = null
        try {
            // All columns are fetched with no selection or ordering; a column named here but
            // absent from the table makes the query throw.
            c = db.query(
                TABLE_NAME,
                arrayOf(
                    COLUMN_ORDER_ID,
                    COLUMN_COST,
                    COLUMN_DISTANCE,
                    COLUMN_ALL_DISTANCE,
                    COLUMN_IDLE_PERIOD,
                    COLUMN_TIME_TRIP,
                    COLUMN_TARIFF_IDX,
                    COLUMN_TARIFF_NAME,
                    COLUMN_START_TIME,
                    COLUMN_END_TIME,
                    COLUMN_FREE_STAND,
                    COLUMN_TRIP_MINFO,
                    COLUMN_FIX_SUM,
                    COLUMN_START_SUM,
                    COLUMN_COST_FIX,
                    COLUMN_COST_TAX,
                    COLUMN_TIME_MOVE,
                    COLUMN_WAIT_PERIOD,
                    COLUMN_SUMM_GPS_TARIFF_GRID,
                    COLUMN_UUID,
                    COLUMN_ROUTE_PART_DATA_LIST,
                    ),
                null, null, null, null, null
            )
        } catch (ex: java.lang.Exception) {
            // Recovery for a failed query: the table is rebuilt from SQL_CREATE_TABLE, which
            // discards every stored trip, and c stays null so the empty list is returned below.
            log.error("selectTrip: " + ex.message)
            db.execSQL(SQL_DROP_TABLE)
            db.execSQL(SQL_CREATE_TABLE)
            log.info("RecreateTable ")
        }
        tripList.clear()
        if (c == null) {
            return tripList
        }
        if (c.moveToFirst()) {
            do {
                val tripMInfoStr = c.getString(c.getColumnIndex(COLUMN_TRIP_MINFO))
                val tripMInfoList = try {
                    // Tries the JSON form written by insertTrip; a null list inside it fails the
                    // !! check and, like any parse error, sends the text to TripMInfoListParser
                    // instead.
                    Vector(objectMapper.readValue(tripMInfoStr, TripMInfo.TripMInfoList::class.java).list!!)
                } catch (e: Exception) {
                    TripMInfoListParser.parse(tripMInfoStr)
                }

                val routePartDataListStr = c.getString(c.getColumnIndex(COLUMN_ROUTE_PART_DATA_LIST))
                val routePartDataList = try {
                    // Any failure here yields an empty route list and a log line, so one
                    // unreadable column does not drop the whole trip.
                    objectMapper.readValue(routePartDataListStr, RoutePartDataList::class.java).list
                } catch (e: Exception) {
                    log.error(e.toString())
                    ArrayList<RoutePartData>()
                }

                // Money columns come back as doubles and become BigDecimal through their decimal
                // string form, for example 12.5 becomes 12.5 with scale 1; time columns become
                // java.sql.Date from epoch milliseconds.
                tripInfo = TripInfo(
                    cost = BigDecimal.valueOf(c.getDouble(c.getColumnIndex(COLUMN_COST))),
                    distance = c.getDouble(c.getColumnIndex(COLUMN_DISTANCE)),
                    alldistance = c.getDouble(c.getColumnIndex(COLUMN_ALL_DISTANCE)),
                    idlePeriod = c.getLong(c.getColumnIndex(COLUMN_IDLE_PERIOD)),
                    timeTrip = c.getLong(c.getColumnIndex(COLUMN_TIME_TRIP)),
                    startTime = Date(c.getLong(c.getColumnIndex(COLUMN_START_TIME))),
                    endTime = Date(c.getLong(c.getColumnIndex(COLUMN_END_TIME))),
                    orderId = c.getInt(c.getColumnIndex(COLUMN_ORDER_ID)),
                    freeStand = c.getLong(c.getColumnIndex(COLUMN_FREE_STAND)),
                    tripMList = tripMInfoList,
                    _cost_fix = BigDecimal.valueOf(c.getDouble(c.getColumnIndex(COLUMN_COST_FIX))),
                    _cost_tax = BigDecimal.valueOf(c.getDouble(c.getColumnIndex(COLUMN_COST_TAX))),
                    tariffName = c.getString(c.getColumnIndex(COLUMN_TARIFF_NAME)),
                    tariffIdx = c.getInt(c.getColumnIndex(COLUMN_TARIFF_IDX)),
                    timeMove = c.getLong(c.getColumnIndex(COLUMN_TIME_MOVE)),
                    waitPeriod = c.getLong(c.getColumnIndex(COLUMN_WAIT_PERIOD)),
                    _summgpstariffgrid = BigDecimal.valueOf(c.getDouble(c.getColumnIndex(COLUMN_SUMM_GPS_TARIFF_GRID))),
                    uuid = c.getString(c.getColumnIndex(COLUMN_UUID)),
                    routePartDataList = routePartDataList,
                )
                tripList.add(tripInfo)
                log.debug("selectTrip: $tripInfo")
            } while (c.moveToNext())
        }
        if (!c.isClosed) c.close()
        return tripList
    }

    /**
     * Writes one row for the trip; any exception, including one from opening the database, is
     * logged at info level and the trip is not stored.
     */
    fun insertTrip(ti: TripInfo) {
        log.debug("addTrip: $ti")
        try {
            val db = writableDatabase
            val cv = ContentValues()
            cv.put(COLUMN_ORDER_ID, ti.orderId)
            cv.put(COLUMN_COST, ti.cost.toDouble())
            cv.put(COLUMN_DISTANCE, ti.distance)
            cv.put(COLUMN_ALL_DISTANCE, ti.allDistance)
            cv.put(COLUMN_IDLE_PERIOD, ti.idlePeriod)
            cv.put(COLUMN_TIME_TRIP, ti.timeTrip)

            cv.put(COLUMN_TARIFF_IDX, ti.tariffIdx)
            cv.put(COLUMN_TARIFF_NAME, ti.tariffName)

            // Dates are stored as epoch milliseconds, the form selectTrips passes back to Date.
            cv.put(COLUMN_START_TIME, ti.startTime.time)
            cv.put(COLUMN_END_TIME, ti.endTime.time)
            cv.put(COLUMN_FREE_STAND, ti.freeStand)

            try {
                // Wraps a copy of tripMList in TripMInfo.TripMInfoList, the shape selectTrips
                // first tries to read; if serialization fails the column is left out of the row
                // and stays NULL.
                cv.put(
                    COLUMN_TRIP_MINFO, objectMapper.writeValueAsString(
                        TripMInfo.TripMInfoList(ArrayList(ti.tripMList))
                    )
                )
            } catch (ex2: Exception) {
                log.error(ex2.toString())
            }

            // BigDecimal values are narrowed to double here, so digits beyond double precision are
            // not kept.
            cv.put(COLUMN_COST_FIX, ti.cost_fix.toDouble())
            cv.put(COLUMN_COST_TAX, ti.cost_tax.toDouble())
            cv.put(COLUMN_TIME_MOVE, ti.timeMove)
            cv.put(COLUMN_WAIT_PERIOD, ti.waitPeriod)
            cv.put(COLUMN_SUMM_GPS_TARIFF_GRID, ti.summgpstariffgrid.toDouble())
            cv.put(COLUMN_UUID, ti.uuid)

            try {
                // Same pattern as the trip info column: a serialization failure is logged and the
                // column is left NULL rather than aborting the insert.
                cv.put(
                    COLUMN_ROUTE_PART_DATA_LIST, objectMapper.writeValueAsString(
                        RoutePartDataList(ti.routePartDataList)
                    )
                )
            } catch (ex2: Exception) {
                log.error(ex2.toString())
            }
            // SQLiteDatabase.insert reports a failed insert by returning -1 instead of throwing,
            // so such a failure does not reach the catch below.
            db.insert(TABLE_NAME, null, cv)
        } catch (ex: Exception) {
            log.info("addTrip: " + ex.message)
        }
    }

    /**
     * Removes every row but keeps the table; failures are swallowed, so the caller cannot tell
     * whether rows were deleted.
     */
    fun deleteAllTrips(){
        try {
            val db = writableDatabase
            db.delete(TABLE_NAME, null, null)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * New installs get the full current schema at once, so onUpgrade only runs for files created
     * under an older DB_VERSION.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_TABLE)
    }

    /**
     * Applies each version step from oldVersion + 1 up to newVersion in order; for example an
     * upgrade from 5 to 8 runs steps 6, 7 and 8, adding summgpstariffgrid, uuid and
     * routepartdatalist. Each ALTER has its own try, so a column that cannot be added, for
     * instance because it already exists, is reported and the remaining steps still run.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        var ver = oldVersion + 1
        while (ver <= newVersion) {
            // Rows that existed before a step keep NULL in the columns that step adds.
            if (ver == 2) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COLUMN_FIX_SUM + " integer;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COLUMN_START_SUM + " integer;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (ver == 3) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COLUMN_COST_FIX + " double;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COLUMN_COST_TAX + " double;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (ver == 4) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COLUMN_TIME_MOVE + " long;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (ver == 5) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COLUMN_WAIT_PERIOD + " long;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (ver == 6) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COLUMN_SUMM_GPS_TARIFF_GRID + " double;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (ver == 7) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COLUMN_UUID + " text;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (ver == 8) {
                try {
                    db.execSQL("alter table " + TABLE_NAME + " add column " + COLUMN_ROUTE_PART_DATA_LIST + " text;")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (ver == newVersion) return
            ver++
        }
    }

    companion object {
        /**
         * Must equal the highest step handled in onUpgrade; raising it without a matching step
         * there and a column in SQL_CREATE_TABLE leaves old and new installs with different
         * tables.
         */
        private val DB_VERSION = 8
        /**
         * A different file and table from the ones TempTripDatabase opens.
         */
        private val DB_NAME = "taxiandroidtripdb2"
        private val TABLE_NAME = "trips2"
        private val COLUMN_ORDER_ID = "orderId"
        private val COLUMN_COST = "cost"
        private val COLUMN_DISTANCE = "distance"
        private val COLUMN_ALL_DISTANCE = "alldistance"
        private val COLUMN_IDLE_PERIOD = "idleperiod"
        private val COLUMN_TIME_TRIP = "timetrip"
        private val COLUMN_TARIFF_IDX = "idtariff"
        private val COLUMN_TARIFF_NAME = "tariffname"
        private val COLUMN_START_TIME = "starttime"
        private val COLUMN_END_TIME = "endtime"
        private val COLUMN_FREE_STAND = "freestand"
        private val COLUMN_TRIP_MINFO = "tripminfo"
        private val COLUMN_FIX_SUM = "fixsum"
        private val COLUMN_START_SUM = "startsum"
        private val COLUMN_COST_FIX = "costfix"
        private val COLUMN_COST_TAX = "costtax"
        private val COLUMN_TIME_MOVE = "timemove"
        private val COLUMN_WAIT_PERIOD = "waitperiod"
        private val COLUMN_SUMM_GPS_TARIFF_GRID =
            "summgpstariffgrid"
        private val COLUMN_UUID = "uuid"
        private val COLUMN_ROUTE_PART_DATA_LIST = "routepartdatalist" // Данные по каждой части маршрута

        /**
         * Used only by the recovery path in selectTrips.
         */
        private val SQL_DROP_TABLE = "drop table if exists $TABLE_NAME"
        /**
         * Lists every column, including fixsum and startsum, which selectTrips queries but does
         * not map into TripInfo; idx is an autoincrement key that neither insertTrip nor
         * selectTrips touches.
         */
        private val SQL_CREATE_TABLE = "create table " + TABLE_NAME +
                " (idx integer primary key autoincrement, " +
                COLUMN_ORDER_ID + " integer, " +
                COLUMN_COST + " double, " +
                COLUMN_DISTANCE + " double, " +
                COLUMN_ALL_DISTANCE + " double, " +
                COLUMN_IDLE_PERIOD + " long, " +
                COLUMN_TIME_TRIP + " long, " +
                COLUMN_TARIFF_IDX + " integer, " +
                COLUMN_TARIFF_NAME + " text, " +
                COLUMN_START_TIME + " long, " +
                COLUMN_END_TIME + " long, " +
                COLUMN_FREE_STAND + " long," +
                COLUMN_TRIP_MINFO + " text," +
                COLUMN_FIX_SUM + " integer," +
                COLUMN_START_SUM + " integer," +
                COLUMN_COST_FIX + " double, " +
                COLUMN_COST_TAX + " double," +
                COLUMN_TIME_MOVE + " long ," +
                COLUMN_WAIT_PERIOD + " long," +
                COLUMN_SUMM_GPS_TARIFF_GRID + " double," +
                COLUMN_UUID + " text, " +
                COLUMN_ROUTE_PART_DATA_LIST + " text " +
                ") "
    }
}
