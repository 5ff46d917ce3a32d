/*
 * Saves the GpsTripTracker's trip state as one row of a SQLite table and loads the newest row back
 * into a tracker. saveTaxometer trims the table to its newest row and then inserts a new one, so
 * restoreTaxometer, which reads only the highest idx, gets the latest successful save. Plain
 * numbers and times go in their own columns, with 0 standing for a missing date. The tariff, trip
 * segments, GPS points and last GPS point are stored as Jackson JSON, and restore falls back to
 * text parsers for the tariff and segments when JSON reading fails. onCreate builds the full
 * current schema, while onUpgrade adds columns one version step at a time.
 */
package app.settings

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import app.tariff.parse.TaxometrTariffParser
import app.tariff.parse.TripMInfoListParser
import app.trip.gps.GpsTripTracker
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import org.slf4j.LoggerFactory
import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripGpsPointList
import rhen.taxiandroid.protocol.TripMInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import java.math.BigDecimal
import java.util.Date

/**
 * БД состояния таксометра
 */
class TaxometrDatabase(context: Context) : SQLiteOpenHelper(context, TaxometrDatabase.DATABASE_NAME, null, DB_VERSION) {
    private val logger = LoggerFactory.getLogger(TaxometrDatabase::class.java)

    /**
     * Сохранение состояния таксометра
     */
    fun saveTaxometer(gpsMeter: GpsTripTracker) {
        // Keeps only the row with the highest idx before inserting, so after a save the table
        // holds the previous snapshot and the new one. On an empty table max(idx) is null, the
        // comparison is never true, and nothing is deleted. A failed delete is ignored so the
        // insert is still tried.
        val db = writableDatabase
        try {
            run {
                db.run {
                    delete(TABLE_NAME, "idx != (select max(idx) from " + TABLE_NAME + ")", null)
                }
            }
        } catch (ignored: Exception) {
        }
        try {
            val values = ContentValues()
            values.put(COLUMN_ORDER_ID, gpsMeter.tripNumber)
            // The cost column is written as 0.0 on every save.
            values.put(COLUMN_COST, BigDecimal.ZERO.toDouble())
            values.put(COLUMN_DISTANCE, gpsMeter.movingDistance)
            values.put(COLUMN_ALL_DISTANCE, gpsMeter.totalDistance)
            values.put(COLUMN_IDLE_PERIOD, gpsMeter.standSum)
            values.put(COLUMN_TIME_TRIP, gpsMeter.elapsedTime)
            values.put(COLUMN_NAME_LOGO, gpsMeter.logoName)
            // If reading the start time throws, 0 is stored instead, which restore turns into
            // Date(0).
            try {
                val time = gpsMeter.timeStart.time
                values.put(COLUMN_START_TIME, time)
            } catch (e: Exception) {
                values.put(COLUMN_START_TIME, 0)
            }
            if (gpsMeter.timeFinish == null) {
                values.put(COLUMN_END_TIME, 0)
            } else {
                values.put(COLUMN_END_TIME, gpsMeter.timeFinish!!.time)
            }
            values.put(COLUMN_ALL_FREE_STAND_TIME, gpsMeter.billedStandTime)
            values.put(COLUMN_FREE_STAND_TIME, gpsMeter.freeStandTime)
            // Registering KotlinModule lets Jackson build Kotlin classes through their
            // constructors on restore. Each JSON field is written in its own try, so one failure
            // leaves only that column null while the row is still inserted.
            val om = ObjectMapper()
            om.registerModule(KotlinModule())
            try {
                values.put(COLUMN_TARIFF, om.writeValueAsString(gpsMeter.tariff))
            } catch (e: Exception) {
                logger.error(e.toString())
            }
            try {
                // The segment list is copied into an ArrayList and wrapped in TripMInfoList, the
                // same wrapper type restore reads.
                values.put(COLUMN_TRIP_MIN_INFO, om.writeValueAsString(TripMInfo.TripMInfoList(ArrayList(gpsMeter.accounting.getTripMList()))))
            } catch (e: Exception) {
                logger.error(e.toString())
            }
            values.put(COLUMN_TIME_MOVE_INFO, gpsMeter.movingTime)
            // The column stays null when the key is empty. Restore sets only a non-null key, so
            // the stored preference is then left unchanged.
            val sessKey = gpsMeter.preferences.getSessionKey()
            if (!TextUtils.isEmpty(sessKey)) {
                values.put(COLUMN_SESSION_KEY, sessKey)
            }
            try {
                values.put(COLUMN_TRIP_POINT, om.writeValueAsString(gpsMeter.accounting.getGpsPoints()))
            } catch (e: Exception) {
                logger.error(e.toString())
            }
            values.put(COLUMN_WAIT_PERIOD, gpsMeter.freeWaitTime)
            // Stored as 1 or 0; restore treats only 1 as paused.
            values.put(COLUMN_MODE_CALC_WAITING, if (gpsMeter.paused) 1 else 0)
            val stopTime = gpsMeter.stopTime
            // A null stop time is stored as 0, and restore sets stopTime only for a non-zero
            // value.
            values.put(COLUMN_LAST_TIME_RUN_CALC, if (stopTime != null) stopTime.time else 0L)
            try {
                values.put(COLUMN_POINT_RUN_WAITING_MODE, om.writeValueAsString(gpsMeter.lastGpsPoint))
            } catch (e: Exception) {
                logger.error(e.toString())
            }
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, and the debug line
            // below is logged either way.
            db.insert(TABLE_NAME, null, values)
            logger.debug("Сохранение таксометра : OrderIdx=" + gpsMeter.tripNumber)
        } catch (t: Throwable) {
            logger.error("setTaxometrSum: ", t)
        }
    }

    /**
     * Очистка БД
     */
    fun clearAll() {
        // After this, restoreTaxometer finds no row and returns without touching the tracker.
        val db = writableDatabase
        try {
            db.run {
                delete(TABLE_NAME, null, null)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Восстановление состояния таксометра
     */
    fun restoreTaxometer(gpsMeter: GpsTripTracker) {
        // Fills the tracker in this order: segments, tariff, GPS points, the start-sum tariff
        // adjustment, then the plain columns.
        val db = writableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.run {
                // "idx desc limit 1" is passed as the orderBy argument and ends up in the ORDER BY
                // clause, so at most the newest row comes back and the loop below runs at most
                // once.
                query(
                    TABLE_NAME,
                    arrayOf(
                        COLUMN_ORDER_ID,
                        COLUMN_COST,
                        COLUMN_DISTANCE,
                        COLUMN_ALL_DISTANCE,
                        COLUMN_IDLE_PERIOD,
                        COLUMN_TIME_TRIP,
                        COLUMN_NAME_LOGO,
                        COLUMN_START_TIME,
                        COLUMN_END_TIME,
                        COLUMN_DIFFERENCE_TIME,
                        COLUMN_ALL_FREE_STAND_TIME,
                        COLUMN_FREE_STAND_TIME,
                        COLUMN_TARIFF,
                        COLUMN_TRIP_MIN_INFO,
                        COLUMN_TIME_MOVE_INFO,
                        COLUMN_SESSION_KEY,
                        COLUMN_TRIP_POINT,
                        COLUMN_WAIT_PERIOD,
                        COLUMN_MODE_CALC_WAITING,
                        COLUMN_LAST_TIME_RUN_CALC,
                        COLUMN_POINT_RUN_WAITING_MODE
                    ), null, null, null, null, "idx desc limit 1"
                )
            }
        } catch (e: Exception) {
            logger.error("Ошибка чтения состояния таксометра2 ", e);
        }
        // A failed query leaves cursor null. Both that case and an empty table return with the
        // tracker unchanged.
        if (cursor == null || cursor.count == 0) {
            cursor?.close()
            return
        }
        if (cursor.moveToFirst()) {
            do {
                val tripMInfoText = cursor.getString(
                    cursor.getColumnIndex(COLUMN_TRIP_MIN_INFO))
                // The same mapper is reused below for the tariff, the points and the last point.
                val om = ObjectMapper()
                om.registerModule(KotlinModule())
                try {
                    val fromList = om.readValue<TripMInfo.TripMInfoList>(
                        tripMInfoText,
                        TripMInfo.TripMInfoList::class.java)
                    run {
                        // Destructuring takes the list out of the wrapper. The last segment
                        // supplies the minimum speed and route number; an empty list sets only the
                        // list.
                        val (list) = fromList
                        gpsMeter.accounting.setTripMList(java.util.Vector(list))
                        if (list!!.size > 0) {
                            gpsMeter.updateMinSpeed(list.last().tarificator.minSpeed.toDouble())
                            gpsMeter.routeNum = list.last().routenum
                        }
                    }
                } catch (e: Exception) {
                    logger.error(e.toString())
                    // Used when the text is not the JSON form. This path restores the minimum
                    // speed but not the route number.
                    val tripMInfoList = TripMInfoListParser.parse(tripMInfoText)
                    gpsMeter.accounting.setTripMList(tripMInfoList)
                    if (tripMInfoList.size > 0) {
                        gpsMeter.updateMinSpeed(tripMInfoList[tripMInfoList.size - 1].tarificator.minSpeed.toDouble())
                    }
                }
                val tariffText = cursor.getString(cursor.getColumnIndex(COLUMN_TARIFF))
                // The tariff uses the same order: JSON first, then TaxometrTariffParser on
                // failure. It is set on the calculator as is, so the restored segments stay
                // the trip's segments (the tracker's setTariff would open a new one).
                try {
                    gpsMeter.accounting.setTariff(om.readValue<TaxometrTariff>(tariffText, TaxometrTariff::class.java))
                } catch (e: Exception) {
                    logger.error(e.toString())
                    gpsMeter.accounting.setTariff(TaxometrTariffParser.parseTariff(tariffText))
                }
                val pointList = cursor.getString(cursor.getColumnIndex(COLUMN_TRIP_POINT))
                // Starts as an empty list, so a blank column or unreadable JSON leaves the tracker
                // with no points.
                var gpsPointList: TripGpsPointList = TripGpsPointList(ArrayList<TripGpsPoint>())
                if (!TextUtils.isEmpty(pointList)) {
                    try {
                        gpsPointList = om.readValue<TripGpsPointList>(
                            pointList,
                            TripGpsPointList::class.java)
                    } catch (e: Exception) {
                        logger.error(e.toString())
                    }
                }
                // Clears and refills the existing point list in place instead of replacing the
                // object.
                gpsMeter.accounting.getGpsPoints().pointList.clear()
                gpsMeter.accounting.getGpsPoints().pointList.addAll(gpsPointList.pointList)
                if (gpsMeter.tariff != null) {
                    // Only a tariff whose start sum is zero by value gets its seventh component
                    // replaced with the stored cost; its sounds are kept.
                    if (gpsMeter.tariff!!.startSum.compareTo(BigDecimal.ZERO) == 0) {
                        // The double is converted through its decimal string, so a stored 0.0
                        // becomes BigDecimal 0.0. The tariff is rebuilt from its nine componentN
                        // values so that only the seventh changes.
                        val cost = cursor.getDouble(cursor.getColumnIndex(COLUMN_COST))
                        val orgTariff = gpsMeter.tariff!!
                        val adjustTariff = TaxometrTariff(
                            orgTariff.component1(),
                            orgTariff.component2(),
                            orgTariff.component3(),
                            orgTariff.component4(),
                            orgTariff.component5(),
                            orgTariff.component6(),
                            cost?.toBigDecimal() ?: BigDecimal.ZERO,
                            orgTariff.component8(),
                            orgTariff.component9()
                        )
                        gpsMeter.accounting.setTariff(adjustTariff)
                    }
                }
                // Each getColumnIndex lookup succeeds because every column read here is in the
                // query's projection.
                gpsMeter.tripNumber = cursor.getInt(cursor.getColumnIndex(COLUMN_ORDER_ID))
                gpsMeter.movingDistance = cursor.getDouble(cursor.getColumnIndex(COLUMN_DISTANCE))
                gpsMeter.totalDistance = cursor.getDouble(cursor.getColumnIndex(COLUMN_ALL_DISTANCE))
                val standSum = cursor.getLong(cursor.getColumnIndex(COLUMN_IDLE_PERIOD))
                gpsMeter.standSum = standSum
                val elapsedTime = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME_TRIP))
                gpsMeter.elapsedTime = elapsedTime
                val logoName = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LOGO))
                gpsMeter.logoName = logoName
                val time = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME))
                gpsMeter.timeStart = Date(time)
                val end = cursor.getLong(cursor.getColumnIndex(COLUMN_END_TIME))
                // A trip saved without a finish time was stored with 0.
                gpsMeter.timeFinish = if (end != 0L) Date(end) else null
                val freeStandTime =
                    cursor.getLong(cursor.getColumnIndex(COLUMN_ALL_FREE_STAND_TIME))
                // Mirrors save: the all-free-stand column fills billedStandTime, and the
                // free-stand column fills freeStandTime.
                gpsMeter.billedStandTime = freeStandTime
                val freeStand =
                    cursor.getLong(cursor.getColumnIndex(COLUMN_FREE_STAND_TIME))
                gpsMeter.freeStandTime = freeStand
                val sessionKey = cursor.getString(cursor.getColumnIndex(COLUMN_SESSION_KEY))
                // Null when the key was empty at save time, which leaves the current key in place.
                sessionKey?.let { gpsMeter.preferences.setSessionKey(it) }
                gpsMeter.movingTime =
                    cursor.getLong(cursor.getColumnIndex(COLUMN_TIME_MOVE_INFO))
                gpsMeter.freeWaitTime =
                    cursor.getLong(cursor.getColumnIndex(COLUMN_WAIT_PERIOD))
                // Only a stored 1 restores the paused state.
                gpsMeter.updatePaused(
                    cursor.getInt(cursor.getColumnIndex(COLUMN_MODE_CALC_WAITING)) == 1)
                val stopTimeTime = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_TIME_RUN_CALC))
                // 0 means no stop time was saved, so the tracker keeps its current stopTime.
                if (stopTimeTime != 0L) {
                    gpsMeter.stopTime = Date(stopTimeTime)
                }
                val lastgpspoint = cursor.getString(
                    cursor.getColumnIndex(COLUMN_POINT_RUN_WAITING_MODE))
                // A blank column or unreadable JSON leaves lastGpsPoint as it was.
                if (!TextUtils.isEmpty(lastgpspoint)) {
                    try {
                        gpsMeter.lastGpsPoint = om.readValue<GPSPointRecord>(
                            lastgpspoint,
                            GPSPointRecord::class.java)
                    } catch (e: Exception) {
                        logger.error(e.toString())
                    }
                }
                logger.info("Восстановление таксометра при загрузке: OrderIdx=" + gpsMeter.tripNumber)
            } while (cursor.moveToNext())
        }
        if (!cursor.isClosed) {
            cursor.close()
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Creates every column up to version 6, so a fresh database never needs onUpgrade.
        db.execSQL(CREATE_TABLE_SQL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Runs each step after oldVersion up to newVersion. For example, 3 to 6 runs steps 4, 5
        // and 6, adding trippoint, the three waiting columns, then pointrunwaitingmode. Each step
        // has its own try, so a failure is printed and later steps still run.
        for (i in oldVersion + 1..newVersion) {
            if (i == 2) {
                try {
                    db.execSQL(
                        "alter table " + TABLE_NAME +
                                " add column " + COLUMN_TIME_MOVE_INFO +
                                " long;"
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (i == 3) {
                try {
                    db.execSQL(
                        "alter table " + TABLE_NAME +
                                " add column " + COLUMN_SESSION_KEY +
                                " TEXT;"
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (i == 4) {
                try {
                    db.execSQL(
                        "alter table " + TABLE_NAME +
                                " add column " + COLUMN_TRIP_POINT +
                                " TEXT;"
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (i == 5) {
                try {
                    // All three statements of this step share one try; if one fails, the
                    // statements after it in this step are skipped.
                    db.execSQL(
                        "alter table " + TABLE_NAME +
                                " add column " + COLUMN_WAIT_PERIOD +
                                " long;"
                    )
                    db.execSQL(
                        "alter table " + TABLE_NAME +
                                " add column " + COLUMN_MODE_CALC_WAITING +
                                " integer;"
                    )
                    db.execSQL(
                        "alter table " + TABLE_NAME +
                                " add column " + COLUMN_LAST_TIME_RUN_CALC +
                                " long;"
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (i == 6) {
                try {
                    db.execSQL(
                        "alter table " + TABLE_NAME +
                                " add column " + COLUMN_POINT_RUN_WAITING_MODE +
                                " TEXT;"
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (i == newVersion) {
                return
            }
        }
    }

    companion object {
        /**
         * Must match the last step handled in onUpgrade. Raising it needs a new step there and the
         * new column in CREATE_TABLE_SQL.
         */
        private const val DB_VERSION = 6

        /**
         * Имя БД
         */
        private const val DATABASE_NAME = "taxiandroidtaxsumdb2"

        /**
         * Имя таблицы
         */
        private const val TABLE_NAME = "tbltaxsum"

        private const val COLUMN_DIFFERENCE_TIME = "differencetime"

        private const val COLUMN_ORDER_ID = "orderid"

        /**
         * Стоимость заказа
         */
        private const val COLUMN_COST = "cost"

        /**
         * Текущая дистанция
         */
        private const val COLUMN_DISTANCE = "distance"

        /**
         * Общая дистанция
         */
        private const val COLUMN_ALL_DISTANCE = "alldistance"

        /**
         * Период простоя
         */
        private const val COLUMN_IDLE_PERIOD = "idleperiod"

        /**
         * Время работы таксометра
         */
        private const val COLUMN_TIME_TRIP = "timetrip"

        /**
         * Название логотипа
         */
        private const val COLUMN_NAME_LOGO = "namelogo"

        /**
         * Время начала заказа
         */
        private const val COLUMN_START_TIME = "starttime"

        /**
         * Время конца заказа
         */
        private const val COLUMN_END_TIME = "endtime"

        /**
         * Holds the tracker's billedStandTime.
         */
        private const val COLUMN_ALL_FREE_STAND_TIME = "allfreestandtime"

        /**
         * Бесплатный стоп
         */
        private const val COLUMN_FREE_STAND_TIME = "freestandtime"

        /**
         * Тарифные условия
         */
        private const val COLUMN_TARIFF = "tariff"

        /**
         * Holds the segment list as JSON TripMInfoList; restore also accepts text that
         * TripMInfoListParser reads.
         */
        private const val COLUMN_TRIP_MIN_INFO = "tripminfo"

        /**
         * Время при движении
         */
        private const val COLUMN_TIME_MOVE_INFO = "timemoveinfo"

        /**
         * Ключ действующей сессии
         */
        private const val COLUMN_SESSION_KEY = "sessionkey"
        /**
         * JSON of the accounting's GPS point list.
         */
        private const val COLUMN_TRIP_POINT = "trippoint"
        private const val COLUMN_WAIT_PERIOD = "waitperiod"
        /**
         * Paused flag stored as 1 or 0.
         */
        private const val COLUMN_MODE_CALC_WAITING = "modecalcwaiting"
        /**
         * stopTime in milliseconds, or 0 when there is none.
         */
        private const val COLUMN_LAST_TIME_RUN_CALC = "lasttimeruncalcforwaiting"
        /**
         * JSON of the tracker's lastGpsPoint.
         */
        private const val COLUMN_POINT_RUN_WAITING_MODE = "pointrunwaitingmode"
        /**
         * The autoincrement idx orders snapshots for save and restore. Under SQLite type affinity,
         * "double" columns get REAL affinity and "long" columns get NUMERIC affinity.
         */
        private val CREATE_TABLE_SQL = "create table " + TABLE_NAME + " (idx integer primary key autoincrement, " +
                COLUMN_ORDER_ID + " integer, " +
                COLUMN_COST + " double, " +
                COLUMN_DISTANCE + " double, " +
                COLUMN_ALL_DISTANCE + " double, " +
                COLUMN_IDLE_PERIOD + " long, " +
                COLUMN_TIME_TRIP + " long, " +
                COLUMN_NAME_LOGO + " TEXT, " +
                COLUMN_START_TIME + " long, " +
                COLUMN_END_TIME + " long, " +
                COLUMN_DIFFERENCE_TIME + " long, " +
                COLUMN_ALL_FREE_STAND_TIME + " long, " +
                COLUMN_FREE_STAND_TIME + " long, " +
                COLUMN_TARIFF + " TEXT, " +
                COLUMN_TRIP_MIN_INFO + " TEXT, " +
                COLUMN_TIME_MOVE_INFO + " long, " +
                COLUMN_SESSION_KEY + " TEXT, " +
                COLUMN_TRIP_POINT + " TEXT, " +
                COLUMN_WAIT_PERIOD + " long, " +
                COLUMN_MODE_CALC_WAITING + " integer, " +
                COLUMN_LAST_TIME_RUN_CALC + " long, " +
                COLUMN_POINT_RUN_WAITING_MODE + " TEXT );"
    }
}
