/*
 * Holds one taxi order as an immutable record and moves it to and from a MapDataWrapper key-value
 * container. Every key is a field name with the caller's index appended, so several orders can
 * share one container. write and the companion's read must use the same keys for a round trip to
 * work. The tariff, the address list and the cost record are each handed to their own helper under
 * the same index. isCanCancelOrderWithTime combines the cancel flag with the two cancel
 * timestamps. A shared empty instance is kept in the companion.
 */
package rhen.taxiandroid.protocol

import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import java.math.BigDecimal
import java.util.Date

/**
 * Three parameters with defaults (priority, zagorodFrom, zagorodTo) sit among ones without
 * defaults, so positional calls such as NullOrderRecord must still pass values for them. Only
 * tariff, priority and fiscalUrl are var and can change after construction.
 */
data class OrderRecord(val idx: Int,
                       val phoneCat: String,
                       val from: String,
                       val to: String,
                       val fio: String,
                       val comment: String,
                       val endTime: Date,
                       val waiting: Int,
                       val distance: Int,
                       val nameLogo: String,
                       // время выполнения заказа
                       val finishOrderTime: Date,
                       val statusComplete: String,
                       val latitude: Double,
                       val longitude: Double,
                       val takenreserve: Boolean,
                       val predvar: Boolean,
                       // время предварительного заказа
                       val targetTime: Date,
                       val color: Int,
                       // если не записано, то по умолчанию принимает 1,3,5,7,9
                       val waitingList: String,
                       val rating: Int,
                       val ratingCnt: Int,
                       var tariff: TaxometrTariff?,
                       var priority : Int = 0,
                       val zagorodFrom: Boolean = false,
                       val zagorodTo: Boolean = false,
                       val maxcredit: BigDecimal,
                       val maxcredit_percent: BigDecimal,
                       val isbonustrip:Boolean,
                       val paymenttype: Int,
                       //запись для получения номера телефона клиента
                       val phone: String,
                       val addressList: List<AddressRecord>,
                       //информация о штрафе за отказ от заказа
                       val fineInfo: String,
                       // Примерное время подачи в минутах
                       val arrivingTimeMinutes: BigDecimal,
                       // ID района диспетчерской
                       val idxDistrict: Int,
                       // Стоимость текущего заказа
                       val orderCostRecord: OrderCostRecord,
                       // Может ли клиент задерживаться
                       val isCanClientLate: Boolean,
                       // Может ли таксометр считать время ожидания
                       val isCanTaxWaitTime: Boolean,
                       // Можно ли отменить заказ на клиенте
                       val isCanCancelOrder: Boolean,
                       // Статус оплаты
                       val paymentStatus: Int,
                       var fiscalUrl:String,
                       // Время с которого можно отменить заказ
                       val timestampCancelOrderEnabled:Long,
                       val timestampShowcancelordertimeUntil:Long,
) {
    // Returns false whenever isCanCancelOrder is false or before timestampCancelOrderEnabled
    // (0 = no limit). Otherwise the time limit comes from timestampShowcancelordertimeUntil.
    fun isCanCancelOrderWithTime(nowTimestamp: Long): Boolean {
        // The comparison is strictly greater, so cancelling opens at the exact enabled instant.
        // For example, with enabled 1000, a now of 999 gives false and a now of 1000 goes on to
        // the next check.
        if (!isCanCancelOrder || timestampCancelOrderEnabled>nowTimestamp) {
            return false
        }

        // 0 означает, что ограничения по времени нет
        if(timestampShowcancelordertimeUntil==0L) {
            return true
        }

        // The until bound is exclusive. With until 2000, a now of 1999 gives true and a now of
        // 2000 gives false.
        return timestampShowcancelordertimeUntil>nowTimestamp
    }

    // Writes every field except priority under "<key><index>". For example, index 3 gives "idx3"
    // and "from3". A key renamed here must also be renamed in read, or the value comes back as
    // read's default.
    fun write(content: MapDataWrapper, index: Int) {
        content.putInt("idx" + index, idx);
        content.putString("from" + index, from);
        content.putString("to" + index, to);
        content.putString("fio" + index, fio);
        content.putString("comment" + index, comment);
        content.putString("phoneCat" + index, phoneCat);
        content.putDateTime("endTime" + index, endTime);
        content.putInt("waiting" + index, waiting);
        content.putInt("distance" + index, distance);
        // The key is lowercase "namelogo" rather than the property name. read uses the same
        // spelling.
        content.putString("namelogo" + index, nameLogo);
        content.putDateTime("finishOrderTime" + index, finishOrderTime);
        content.putString("statusComplete" + index, statusComplete);
        content.putDouble("latitude" + index, latitude);
        content.putDouble("longitude" + index, longitude);
        content.putBool("takenreserve" + index, takenreserve);
        content.putBool("predvar" + index, predvar);
        // targetTime is stored under the key "predvarEndTime", not under its own name.
        content.putDateTime("predvarEndTime" + index, targetTime);
        content.putInt("color" + index, color);
        content.putString("waitingList" + index, waitingList);
        content.putInt("rating" + index, rating);
        content.putInt("ratingCnt" + index, ratingCnt);
        // The tariff prefix is the index followed by the digit 1, so index 2 gives "21". tariff
        // may be null here. read passes the same prefix to readUniversalInternal.
        TaxometrTariff.writeUniversalInternal(content, "" + index + "1", tariff);
        content.putBool("zagorodfrom" + index, zagorodFrom);
        content.putBool("zagorodto" + index, zagorodTo);
        content.putBigDecimal("maxcredit" + index, maxcredit);
        content.putBigDecimal("maxcredit_percent" + index, maxcredit_percent);
        content.putBool("isbonustrip" + index, isbonustrip);
        content.putInt("paymenttype" + index, paymenttype);
        content.putString("phone" + index, phone);
        // The whole address list becomes one string. The identity coder leaves the text unchanged,
        // and read reverses this with parseFromStr and the same coder.
        val s = AddressRecord.packToStr(addressList, dumpCoder);
        content.putString("adrtolist" + index, s);
        content.putString("fineinfo" + index, fineInfo);
        content.putBigDecimal("arrivingTimeMinutes" + index, arrivingTimeMinutes);
        content.putInt("idxDistrict" + index, idxDistrict);
        // Cost data is delegated to OrderCostRecord under the same index. read restores it with
        // OrderCostRecord.read at the matching step.
        OrderCostRecord.write(content, index, orderCostRecord);
        content.putBool("canClientLate" + index, isCanClientLate);
        content.putBool("canTaxWaitTime" + index, isCanTaxWaitTime);
        content.putBool("canCancelOrder" + index, isCanCancelOrder);
        content.putInt("paymentStatus" + index, paymentStatus);
        content.putString("fiscalUrl" + index, fiscalUrl);
        // The enabled timestamp is stored under the shorter key "timestampCancel". read must use
        // that key, not the property name.
        content.putLong("timestampCancel" + index, timestampCancelOrderEnabled);
        content.putLong("timestampShowcancelordertimeUntil" + index, timestampShowcancelordertimeUntil);
    }

    // Passes strings through unchanged in both directions. One private instance is shared by write
    // and read for AddressRecord packing.
    private class DumpCoder : AddressRecord.ICoder {
        override fun encode(in_: String): String {
            return in_;
        }

        override fun decode(in_: String): String {
            return in_;
        }
    }

    companion object {
        /**
         * Left-pads to two characters by keeping the last two characters of "00" plus the number.
         * For example, 5 gives "005" and then "05", 42 gives "42", and 123 gives "00123" and then
         * "23", so higher digits are dropped.
         */
        fun normalize(s: Int): String {
            var s1 = "00" + s
            return s1.substring(s1.length - 2)
        }

        /**
         * These are the values for the paymenttype field. read turns a missing paymenttype into 0,
         * which is PAYMENTTYPE_CASH.
         */
        const val PAYMENTTYPE_CASH = 0
        const val PAYMENTTYPE_DOG = 1
        const val PAYMENTTYPE_CARD = 2

        /**
         * These are the values for paymentStatus and start at 1. The default of 0 used by read and
         * NullOrderRecord matches none of them.
         */
        const val PAYMENTSTATUS_AWAITINGPAYMENT = 1             // Ожидает оплаты
        const val PAYMENTSTATUS_PAYEDBYCARD = 2                 // Оплачен картой
        const val PAYMENTSTATUS_PAYEDBYCARD_DIRECT = 3          // Оплачен картой напрямую от клиента
        const val PAYMENTSTATUS_CASH = 4                        // Наличными

        /**
         * Declared before NullOrderRecord, so it is already set when the companion initializes.
         */
        private val dumpCoder = DumpCoder()

        /**
         * A single shared empty order built with positional arguments. Its Date() values are taken
         * once, when the companion initializes. Because isCanCancelOrder is false,
         * isCanCancelOrderWithTime always returns false for it. The instance is shared, so
         * assigning tariff, priority or fiscalUrl on it changes it for every holder.
         */
        val NullOrderRecord=
            OrderRecord(0, "", "", "", "", "",
                Date(), 0, 0, "",
                Date(), "", 0.0, 0.0,
                false, false, Date(), 0, "1", 0, 0, null,
                0, false, false, BigDecimal.ZERO, BigDecimal.ZERO, false, 0, "", ArrayList(), "", BigDecimal.ZERO, -1, OrderCostRecord(BigDecimal.ZERO, OrderCostType.UNKNOWN), false, false, false, 0, "", 0L, 0L)

        /**
         * Builds a record from keys suffixed with index and falls back to a default for each
         * missing key. idx and idxDistrict default to -1, numbers and flags to zero or false, and
         * strings to empty. The exception is waitingList, which defaults to "1,3,5,7,9" here,
         * while NullOrderRecord uses "1".
         */
        fun read(content: MapDataWrapper, index: Int): OrderRecord {
            val idx=content.getInt("idx" + index, -1);
            val from=content.getString("from" + index, "");
            val to=content.getString("to" + index, "");
            val fio=content.getString("fio" + index, "");
            val comment=content.getString("comment" + index, "");
            val phoneCat=content.getString("phoneCat" + index, "");
            // A missing date reads as the moment read runs. The same applies to finishOrderTime
            // and targetTime, so two reads of the same container can give different times.
            val endTime=content.getDateTime("endTime" + index, Date());
            val waiting=content.getInt("waiting" + index, 0);
            val distance=content.getInt("distance" + index, 0);
            val nameLogo=content.getString("namelogo" + index, "");
            val finishOrderTime=content.getDateTime("finishOrderTime" + index, Date());
            val statusComplete=content.getString("statusComplete" + index, "");
            val latitude=content.getDouble("latitude" + index, 0.0);
            val longitude=content.getDouble("longitude" + index, 0.0);
            val takenreserve=content.getBool("takenreserve" + index, false);
            val predvar=content.getBool("predvar" + index, false);
            val targetTime=content.getDateTime("predvarEndTime" + index, Date());
            val color=content.getInt("color" + index, 0);
            val waitingList=content.getString("waitingList" + index, "1,3,5,7,9");
            val rating=content.getInt("rating" + index, 0);
            val ratingCnt=content.getInt("ratingCnt" + index, 0);
            val tariff=TaxometrTariff.readUniversalInternal(content, "" + index + "1");
            val zagorodFrom=content.getBool("zagorodfrom" + index, false);
            val zagorodTo=content.getBool("zagorodto" + index, false);
            val maxCredit=content.getBigDecimal("maxcredit" + index, BigDecimal.ZERO);
            val maxCredit_percent=content.getBigDecimal("maxcredit_percent" + index, BigDecimal.ZERO);
            val isbonustrip=content.getBool("isbonustrip" + index, false);
            val paymenttype=content.getInt("paymenttype" + index, 0);
            val phone=content.getString("phone" + index, "");
            val adrToListStr=content.getString("adrtolist" + index, "");
            // An empty or missing "adrtolist" string is handed to parseFromStr as-is. The
            // resulting list depends on that method.
            val addressList=AddressRecord.parseFromStr(adrToListStr, dumpCoder);
            val fineInfo=content.getString("fineinfo" + index, "");
            val arrivingTimeMinutes=content.getBigDecimal("arrivingTimeMinutes" + index, BigDecimal.ZERO);
            val idxDistrict=content.getInt("idxDistrict" + index, -1);
            // The cost record is read back through the same helper that wrote it, using the same
            // index.
            val orderCostRecord=OrderCostRecord.read(content, index);
            val canClientLate=content.getBool("canClientLate" + index, false);
            val canTaxWaitTime=content.getBool("canTaxWaitTime" + index, false);
            val canCancelOrder=content.getBool("canCancelOrder"+index, false);
            val paymentStatus=content.getInt("paymentStatus"+index, 0);
            val fiscalUrl=content.getString("fiscalUrl"+index, "");
            // Both timestamps default to 0. A 0 until value removes the upper time limit in
            // isCanCancelOrderWithTime, and a 0 enabled value lets any non-negative now pass the
            // first check.
            val timestampCancelOrderEnabled=content.getLong("timestampCancel"+index, 0L);
            val timestampShowcancelordertime=content.getLong("timestampShowcancelordertimeUntil"+index, 0L);


            // Named arguments keep each value on its parameter despite the long list. priority is
            // forced to 0 because write never stores it, so a write-then-read round trip resets
            // any priority that was set.
            return OrderRecord(
                idx=idx,
                phoneCat = phoneCat,
                from = from,
                to = to,
                fio = fio,
                comment = comment,
                endTime = endTime,
                waiting = waiting,
                distance = distance,
                nameLogo = nameLogo,
                finishOrderTime = finishOrderTime,
                statusComplete = statusComplete,
                latitude = latitude,
                longitude = longitude,
                takenreserve = takenreserve,
                predvar = predvar,
                targetTime = targetTime,
                color = color,
                waitingList = waitingList,
                rating = rating,
                ratingCnt = ratingCnt,
                tariff = tariff,
                priority = 0,
                zagorodFrom = zagorodFrom,
                zagorodTo = zagorodTo,
                maxcredit = maxCredit,
                maxcredit_percent = maxCredit_percent,
                isbonustrip = isbonustrip,
                paymenttype = paymenttype,
                phone = phone,
                addressList = addressList,
                fineInfo = fineInfo,
                arrivingTimeMinutes = arrivingTimeMinutes,
                idxDistrict = idxDistrict,
                orderCostRecord = orderCostRecord,
                isCanClientLate = canClientLate,
                isCanTaxWaitTime = canTaxWaitTime,
                isCanCancelOrder = canCancelOrder,
                paymentStatus = paymentStatus,
                fiscalUrl = fiscalUrl,
                timestampCancelOrderEnabled = timestampCancelOrderEnabled,
                timestampShowcancelordertimeUntil = timestampShowcancelordertime
            )
        }
    }
}
