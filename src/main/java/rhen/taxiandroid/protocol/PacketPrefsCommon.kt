/*
 * Carries the common settings packet, a flat set of named values that it writes into a keyed map
 * and rebuilds from a data stream. writeUniversalInternal puts each field under a string key, and
 * the companion's of reads the map back with a default for every key that is absent. The tariff
 * list, district list and message templates each go out as a count key plus one indexed entry per
 * item. The reader rebuilds them by looping up to that count. The companion also holds small
 * string and date helpers that use a fixed day.month.year hour-minute-second layout.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.Vector

import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * Immutable snapshot of the settings. The generated equals and hashCode compare messageTempls by
 * array reference, not by content, so two packets with equal templates in different arrays are not
 * equal.
 */
data class PacketPrefsCommon(
    val messageTempls: Array<String>,
    val intervalSendGPS: Int,
    val defaultLogo: String,
    val tariffList: List<TaxometrTariff>,
    val dateTimeServer: Date,
    val limDistEnableTax: Int,
    val askRating: Boolean,
    val incompatiblePrgs: String,
    val maxFinishRayonCnt: Int,
    val showFreeOrder_strict: Boolean,
    val isPayByCardEnabled: Boolean,
    val limetaxiPath: String,
    val freeOrderListShowDistance: Boolean,
    val showCostInOrderList: Boolean,
    val callClientDirect: Boolean,
    val currency: String,
    val isMeetOrder: Boolean,
    val isMeetOrderForAuto: Boolean,
    val isShowDynKoef: Boolean,
    val isShowDynKoefDetail: Boolean,
    val isPredvarOrderForAuto: Boolean,
    val isShowFeatures: Boolean,
    val isNotRestartTaxometer: Boolean,
    val isShowNearestButton: Boolean,
    val logLevel: Int,
    val isDistanceCalcViaRoute: Boolean,
    val fcmSenderId: String,
    val availableDistrictsList: List<District>,
    val startTaxWaitType: Int,
    val fiscalModeCash: Int,
    val fiscalModeCard: Int,
    val isFiscalModeCardDirect: Int,
    val isShowClientLate: Boolean,
    val taxometerRemoveAfterNSec: Int,
    val breakingnewsid: Int,
    val timeZoneOffset: Int,
    val npdDebtInfo: NpdDebtInfo?,
    val isShowInputCustomMessage: Boolean
) : AbstractPacketUniversal() {

    /**
     * Present only when the debt amount key was in the map. Both amounts are exact decimals.
     */
    data class NpdDebtInfo(
        val debtAmount: BigDecimal,
        val unpaidAmount: BigDecimal
    )

    /**
     * Only the string keys tie writer and reader together. Every key put here should have a
     * matching read in of, with the same indexing scheme.
     */
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt(PREF_INTERVAL_SEND_GPS, intervalSendGPS)
        out_.putInt(PREF_MAXWAITTIME, 14)
        out_.putString(PREF_DEFAULTLOGO, defaultLogo)
        /**
         * The tariff count is written before the tariffs so the reader knows how far to loop. Each
         * tariff gets a 1-based suffix, so with three tariffs the suffixes are "1", "2" and "3".
         */
        out_.putInt(PREF_TARIFFLISTCNT, tariffList.size)
        tariffList.forEachIndexed { index, tar ->
            TaxometrTariff.writeUniversalInternal(out_, (index + 1).toString(), tar)
        }
        out_.putInt(PREF_TAXOMETERAFTERNSEC, taxometerRemoveAfterNSec)
        out_.putDateTime(PREF_DATETIMESERVER, dateTimeServer)
        out_.putInt(PREF_LIMDIST_ENABLE_TAX, limDistEnableTax)
        /**
         * Message templates use a 0-based scheme instead. The count goes under "mc" and the items
         * under "m0" to "m{n-1}".
         */
        out_.putInt("mc", messageTempls.size)
        for (i in messageTempls.indices) {
            out_.putString("m$i", messageTempls[i])
        }
        out_.putBool(PREF_ASKRATING, askRating)
        out_.putString(PREF_INCOMPATIBLEPRGS, incompatiblePrgs)
        out_.putInt(PREF_MAXFINISHRAYONCNT, maxFinishRayonCnt)
        out_.putInt(PREF_TIMEZONEOFFSET, timeZoneOffset)
        out_.putBool(PREF_SHOWFREEORDER_STRICT, showFreeOrder_strict)
        out_.putInt(PREF_BREAKINGNEWSID, breakingnewsid)
        out_.putString(PREF_LIMETAXIPATH, limetaxiPath)
        out_.putBool(PREF_FREEORDERLIST_SHOWDISTANCE, freeOrderListShowDistance)
        out_.putBool(PREF_PAYBYCARDENABLED, isPayByCardEnabled)
        out_.putBool(PREF_FREEORDERLIST_SHOWCOST, showCostInOrderList)
        out_.putBool(PREF_CALLCLIENT_DIRECT, callClientDirect)
        out_.putString(PREF_CURRENCY, currency)
        out_.putBool(PREF_MEETORDER, isMeetOrder)
        out_.putBool(PREF_MEETORDERFORAUTO, isMeetOrderForAuto)
        out_.putBool(PREF_SHOWDYNKOEF, isShowDynKoef)
        out_.putBool(PREF_SHOWDYNKOEFDETAIL, isShowDynKoefDetail)
        out_.putBool(PREF_PREDVARORDERFORAUTO, isPredvarOrderForAuto)
        out_.putBool(PREF_SHOWFEATURES, isShowFeatures)
        out_.putBool(PREF_NOTRESTARTTAXOMETER, isNotRestartTaxometer)
        out_.putBool(PREF_SHOWNEARESTBUTTON, isShowNearestButton)
        out_.putInt(PREF_LOG_LEVEL, logLevel)
        out_.putBool(PREF_DISTANCECALC_VIAROUTE, isDistanceCalcViaRoute)
        out_.putString(PREF_FCM_SENDER_ID, fcmSenderId)
        /**
         * Districts follow the same 1-based count-then-items pattern as tariffs.
         */
        out_.putInt(PREF_AVAILABLE_DISTRICTS_CNT, availableDistrictsList.size)
        availableDistrictsList.forEachIndexed { index, dist ->
            District.writeUniversalInternal(out_, (index + 1).toString(), dist)
        }
        out_.putInt(PREF_START_TAX_WAIT_TYPE, startTaxWaitType)
        out_.putInt(PREF_FISCAL_CASH, fiscalModeCash)
        out_.putInt(PREF_FISCAL_CARD, fiscalModeCard)
        out_.putInt(PREF_FISCAL_CARDDIRECT, isFiscalModeCardDirect)
        out_.putBool(PREF_SHOWCLIENTLATE, isShowClientLate)
        /**
         * Neither debt key is written when npdDebtInfo is null. That absence is how the reader
         * knows to restore null.
         */
        npdDebtInfo?.let {
            out_.putBigDecimal(PREF_NPD_DEBT_AMOUNT, it.debtAmount)
            out_.putBigDecimal(PREF_NPD_DEBT_UNPAID_AMOUNT, it.unpaidAmount)
        }
        out_.putBool(PREF_SHOW_INPUT_CUSTOM_MESSAGE, isShowInputCustomMessage)
    }

    companion object {
        private const val PREF_INTERVAL_SEND_GPS = "INTERVAL_SEND_GPS"
        private const val PREF_MAXWAITTIME = "MAXWAITTIME"
        private const val PREF_DEFAULTLOGO = "DEFAULTLOGO"
        private const val PREF_TARIFFLISTCNT = "TARIFFCOUNT"
        private const val PREF_TAXOMETERAFTERNSEC = "TAXOMETERAFTERNSEC"
        private const val PREF_DATETIMESERVER = "DATETIMESERVER"
        private const val PREF_LIMDIST_ENABLE_TAX = "LIMDIST_ENABLE_TAX"
        private const val PREF_ASKRATING = "ASKRATING"
        private const val PREF_INCOMPATIBLEPRGS = "INCOMPATIBLEPRGS"
        private const val PREF_MAXFINISHRAYONCNT = "MAXFINISHRAYONCNT"
        private const val PREF_TIMEZONEOFFSET = "TIMEZONEOFFSET"
        private const val PREF_SHOWFREEORDER_STRICT = "SHOWFREEORDER_STRICT"
        private const val PREF_BREAKINGNEWSID = "BREAKINGNEWSID"
        private const val PREF_LIMETAXIPATH = "LIMETAXIPATH"
        /**
         * The wire key differs from the constant's name. Only the string value matters when
         * matching reads and writes.
         */
        private const val PREF_FREEORDERLIST_SHOWDISTANCE = "FREESHOWDIST"
        private const val PREF_PAYBYCARDENABLED = "PAYBYCARDENABLED"
        private const val PREF_FREEORDERLIST_SHOWCOST = "FREESHOWCOST"
        private const val PREF_CALLCLIENT_DIRECT = "CALLCLIENT_DIRECT"
        private const val PREF_CURRENCY = "CURRENCY"
        private const val PREF_MEETORDER = "MEETORDER"
        private const val PREF_MEETORDERFORAUTO = "MEETORDERFORAUTO"
        private const val PREF_SHOWDYNKOEF = "SHOWDYNKOEF"
        private const val PREF_SHOWDYNKOEFDETAIL = "SHOWDYNKOEFDETAIL"
        private const val PREF_PREDVARORDERFORAUTO = "PREDVARORDERFORAUTO"
        private const val PREF_SHOWFEATURES = "SHOWFEATURES"
        private const val PREF_NOTRESTARTTAXOMETER = "NOTRESTARTTAXOMETER"
        private const val PREF_SHOWNEARESTBUTTON = "SHOWNEARESTBUTTON"
        private const val PREF_SHOW_INPUT_CUSTOM_MESSAGE = "PREF_SHOW_INPUT_CUSTOM_MESSAGE"
        private const val PREF_LOG_LEVEL = "LOG_LEVEL"
        private const val PREF_DISTANCECALC_VIAROUTE = "VIAROUTE"
        private const val PREF_FCM_SENDER_ID = "FCM_SENDER_ID"
        private const val PREF_AVAILABLE_DISTRICTS_CNT = "PREF_AVAILABLE_DISTRICTS_CNT"
        private const val PREF_START_TAX_WAIT_TYPE = "PREF_START_TAX_WAIT_TYPE"
        private const val PREF_FISCAL_CASH = "PREF_FISCAL_CASH"
        private const val PREF_FISCAL_CARD = "PREF_FISCAL_CARD"
        private const val PREF_FISCAL_CARDDIRECT = "PREF_FISCAL_CARDDIRECT"
        private const val PREF_SHOWCLIENTLATE = "PREF_SHOWCLIENTLATE"
        private const val PREF_NPD_DEBT_AMOUNT = "PREF_NPD_DEBT_AMOUNT"
        private const val PREF_NPD_DEBT_UNPAID_AMOUNT = "PREF_NPD_DEBT_UNPAID_AMOUNT"

        /**
         * These fiscal mode codes serve as the read defaults for the three fiscal fields.
         */
        val FISCALMODE_NO = 0
        val FISCALMODE_ASK = 1
        val FISCALMODE_REQ = 2

        /**
         * Throws IOException if getMapDataWrapper fails to read the map from the stream. After
         * that, every lookup falls back to its default, so a missing key never fails.
         */
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketPrefsCommon {
            val r = AbstractPacketUniversal.getMapDataWrapper(in_)
            val intervalSendGPS = r.getInt(PREF_INTERVAL_SEND_GPS, 0)
            val defaultlogo = r.getString(PREF_DEFAULTLOGO, "")
            // If a tariff reads back as null, it is skipped rather than failing. The list can
            // therefore be shorter than the count, and later tariffs shift down.
            val tariffcount = r.getInt(PREF_TARIFFLISTCNT, 0)
            val tariffList: MutableList<TaxometrTariff> = mutableListOf()
            for (i in 1..tariffcount) {
                val tariff = TaxometrTariff.readUniversalInternal(r, i.toString())
                if (tariff != null) {
                    tariffList.add(tariff)
                }
            }
            val taxometerAfterNSec = r.getInt(PREF_TAXOMETERAFTERNSEC, 0)
            // When the server time is missing, the device's current time at parse time is used.
            val dts = r.getDateTime(PREF_DATETIMESERVER, Date())
            val limDistEnableTax = r.getInt(PREF_LIMDIST_ENABLE_TAX, 0)
            val messageCount = r.getInt("mc", 0)
            val messageTemplates: MutableList<String> = mutableListOf()
            // A missing template becomes the literal "err" so the list keeps its declared length.
            // For example, with "mc" = 3 and "m1" absent, the result is [m0, "err", m2].
            for (i in 0 until messageCount) {
                messageTemplates.add(r.getString("m$i", "err"))
            }
            val askRating = r.getBool(PREF_ASKRATING, false)
            val incompatiblePrgs = r.getString(PREF_INCOMPATIBLEPRGS, "")
            val maxFinishedRayonCnt = r.getInt(PREF_MAXFINISHRAYONCNT, 0)
            // The default offset is the device zone's raw offset in whole hours. Integer division
            // drops any partial hour, so +3:00 (10800000 ms) gives 3 and +5:30 (19800000 ms) gives
            // 5.
            val timeZoneOffset = r.getInt(PREF_TIMEZONEOFFSET, TimeZone.getDefault().rawOffset / (3600 * 1000))
            val showFreeOrder_strict = r.getBool(PREF_SHOWFREEORDER_STRICT, false)
            // -1 is the fallback when no news id was sent.
            val breakingNewsId = r.getInt(PREF_BREAKINGNEWSID, -1)
            val limetaxiPath = r.getString(PREF_LIMETAXIPATH, "")
            // These two list flags default to true, unlike the other booleans, which default to
            // false.
            val freeOrderListShowDistance = r.getBool(PREF_FREEORDERLIST_SHOWDISTANCE, true)
            val isPayByCardEnabled = r.getBool(PREF_PAYBYCARDENABLED, false)
            val showCostInOrderList = r.getBool(PREF_FREEORDERLIST_SHOWCOST, true)
            val callClientDirect = r.getBool(PREF_CALLCLIENT_DIRECT, false)
            val isMeetOrder = r.getBool(PREF_MEETORDER, false)
            val isMeetOrderForAuto = r.getBool(PREF_MEETORDERFORAUTO, false)
            val isShowDynamicKoef = r.getBool(PREF_SHOWDYNKOEF, false)
            val isShowDynamicKoefDetail = r.getBool(PREF_SHOWDYNKOEFDETAIL, false)
            val isPredvarOrderForAuto = r.getBool(PREF_PREDVARORDERFORAUTO, false)
            val isShowFeatures = r.getBool(PREF_SHOWFEATURES, false)
            val isNotRestartTaxometer = r.getBool(PREF_NOTRESTARTTAXOMETER, false)
            val isShowNearestButton = r.getBool(PREF_SHOWNEARESTBUTTON, false)
            val logLevel = r.getInt(PREF_LOG_LEVEL, 1)
            val currency = r.getString(PREF_CURRENCY, "")
            val isDistanceCalcViaRoute = r.getBool(PREF_DISTANCECALC_VIAROUTE, false)
            val fcmSenderId = r.getString(PREF_FCM_SENDER_ID, "")
            val districtsList = mutableListOf<District>()
            val districtsCnt = r.getInt(PREF_AVAILABLE_DISTRICTS_CNT, 0)
            // Uses the same skip-on-null rule as tariffs, so a district that fails to read leaves
            // no gap.
            for (i in 1..districtsCnt) {
                val dist = District.readUniversalInternal(r, i.toString())
                if (null != dist) {
                    districtsList.add(dist)
                }
            }
            val startTaxWaitType = r.getInt(PREF_START_TAX_WAIT_TYPE, 0)
            val fiscalModeCash = r.getInt(PREF_FISCAL_CASH, FISCALMODE_NO)
            val fiscalModeCard = r.getInt(PREF_FISCAL_CARD, FISCALMODE_NO)
            val fiscalModeCardDirect = r.getInt(PREF_FISCAL_CARDDIRECT, FISCALMODE_NO)
            val isShowClientLate = r.getBool(PREF_SHOWCLIENTLATE, false)
            // Presence of the debt amount key alone decides whether debt info exists. If only the
            // unpaid amount is missing, it becomes zero.
            val npdDebtInfo = if (r.contains(PREF_NPD_DEBT_AMOUNT)) {
                 NpdDebtInfo(
                     r.getBigDecimal(PREF_NPD_DEBT_AMOUNT, BigDecimal.ZERO),
                     r.getBigDecimal(PREF_NPD_DEBT_UNPAID_AMOUNT, BigDecimal.ZERO)
                 )
            } else null
            val isShowInputCustomMessage = r.getBool(PREF_SHOW_INPUT_CUSTOM_MESSAGE, false)
            // The arguments are positional and must follow the constructor's declaration order.
            // For example, taxometerAfterNSec comes after isShowClientLate here, not next to where
            // it is read. A misplaced argument of the same type would compile but put a value in
            // the wrong field.
            return PacketPrefsCommon(
                messageTemplates.toTypedArray(),
                intervalSendGPS, defaultlogo, tariffList, dts,
                limDistEnableTax, askRating, incompatiblePrgs,
                maxFinishedRayonCnt, showFreeOrder_strict,
                isPayByCardEnabled,
                limetaxiPath, freeOrderListShowDistance, showCostInOrderList,
                callClientDirect, currency,
                isMeetOrder, isMeetOrderForAuto, isShowDynamicKoef, isShowDynamicKoefDetail, isPredvarOrderForAuto,
                isShowFeatures, isNotRestartTaxometer, isShowNearestButton, logLevel,
                isDistanceCalcViaRoute, fcmSenderId,
                districtsList,
                startTaxWaitType,
                fiscalModeCash, fiscalModeCard, fiscalModeCardDirect,
                isShowClientLate,
                taxometerAfterNSec, breakingNewsId, timeZoneOffset, npdDebtInfo,
                isShowInputCustomMessage
            )
        }

        /**
         * Cuts the string at each literal, non-regex occurrence of separator. Empty pieces are
         * kept, including leading and trailing ones, so "a,,b," with "," gives ["a", "", "b", ""].
         * A string with no separator, including an empty one, gives a one-element array holding
         * the whole string.
         */
        fun split(original: String, separator: String): Array<String> {
            var wrk = original
            val result = Vector<String>()
            var index = wrk.indexOf(separator)
            while (index >= 0) {
                // The text before the match is collected, then the working copy is cut just past
                // the separator before searching again.
                result.addElement(wrk.substring(0, index))
                wrk = wrk.substring(index + separator.length)
                index = wrk.indexOf(separator)
            }
            // The remainder after the last separator is always added, which is why a trailing
            // separator yields a final empty piece.
            result.addElement(wrk)
            val arrresult = ArrayList<String>()
            if (result.size > 0) {
                for (i in 0 until result.size) {
                    arrresult.add(result.elementAt(i))
                }
            }
            return arrresult.toTypedArray()
        }

        /**
         * Pads single digits with a leading zero, so 7 gives "07" while 12 and 2024 stay as they
         * are.
         */
        fun normalize(i: Int): String {
            val d = i.toString()
            return if (i < 10) "0$d" else d
        }

        /**
         * Formats in the device's default time zone as "dd.MM.yyyy HH-mm-ss". For example, the 5th
         * day of the third month at 9:07:03 gives "05.03.<year> 09-07-03".
         */
        fun dateToString(d: Date): String {
            val calendar = Calendar.getInstance()
            calendar.setTime(d)
            var result = ""
            result += normalize(calendar[Calendar.DAY_OF_MONTH]) + "."
            // Calendar months run from 0, so 1 is added to print a human month number.
            result += normalize(calendar[Calendar.MONTH] + 1) + "."
            result += calendar[Calendar.YEAR].toString() + " "
            result += normalize(calendar[Calendar.HOUR_OF_DAY]) + "-"
            result += normalize(calendar[Calendar.MINUTE]) + "-"
            result += normalize(calendar[Calendar.SECOND])
            return result
        }

        /**
         * Parses the layout produced by dateToString by fixed character positions. The separator
         * characters at positions 2, 5, 10, 13 and 16 are never checked. Too short or non-numeric
         * text throws from substring or toInt.
         */
        fun stringToDate(s: String): Date {
            // The calendar starts at the current moment in the default zone. Milliseconds are
            // never set, so they carry over from the current time.
            val calendar = Calendar.getInstance()
            calendar[Calendar.DAY_OF_MONTH] = s.substring(0, 2).toInt()
            // Subtracting 1 converts the printed month back to Calendar's 0-based month.
            calendar[Calendar.MONTH] = s.substring(3, 5).toInt() - 1
            calendar[Calendar.YEAR] = s.substring(6, 10).toInt()
            calendar[Calendar.HOUR_OF_DAY] = s.substring(11, 13).toInt()
            calendar[Calendar.MINUTE] = s.substring(14, 16).toInt()
            // Seconds are taken from position 17 to the end of the string, so any trailing
            // characters make toInt fail.
            calendar[Calendar.SECOND] = s.substring(17).toInt()
            return calendar.getTime()
        }
    }
}
