/*
 * Wraps the currency formatter of the Russian locale for the given currency, together with small
 * formatters for trip time, payment type and tariff numbers; screens reach them through the public
 * fields.
 */
package money

import currency.Currency
import currency.CurrencyLocaleFactory
import java.text.DecimalFormat

/**
 * Форматирование сумм в валюте сервера, а также времени поездки, вида оплаты и чисел для
 * подписи тарифа на экране таксометра.
 */
class MoneyFormatter(currency: Currency) {
    /**
     * Built once per MoneyFormatter; MoneyFormat, an inner class, reads it from the outer
     * instance.
     */
    private val currencyFormatter = CurrencyLocaleFactory.create().formatter(currency)

    val moneyFmt = MoneyFormat()
    val timeFmt = TimeFormat()
    val paytFmt = PayTypeFormat()
    /**
     * Gives at most two decimals and no trailing zeros: 12.50 gives "12.5", and 3.0 gives "3".
     */
    val decFmt = DecimalFormat("0.##")

    fun formatter(): MoneyFormat = moneyFmt

    inner class MoneyFormat {
        /** Сумма с названием валюты: "125 руб" */
        fun format(amount: Any): String = currencyFormatter.format(amount)

        /** Сумма с сокращением валюты для крупного поля стоимости: "125 р" */
        fun formatCost(amount: Any): String = currencyFormatter.formatShort(amount)
    }

    class TimeFormat {
        /** Длительность в мс как ЧЧ:ММ:СС */
        fun format(ms: Long): String {
            val sec = ms / 1000
            // Hours are not wrapped at 24: 90000000 ms gives "25:00:00", and 3725000 ms gives
            // "01:02:05".
            return String.format("%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)
        }
    }

    class PayTypeFormat {
        /** Вид оплаты заказа: 1 - по договору (безналичный), иначе наличный */
        fun format(payType: Int): String = if (payType == 1) "безналичный" else "наличный"
    }
}
