/*
 * Checks the words spoken for amounts in rubles and hryvnias, covering the Russian singular, few
 * and many forms of the units, the feminine 'одна' and 'две', thousands, and zero.
 */
package money.words

import currency.Currency
import currency.CurrencyLocaleFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigDecimal

/** The words the cost announcement plays, taken the way SoundPlayer takes them. */
class MoneyWordsTest {

    /**
     * Gets the formatter for the currency code from the locale factory and joins its list of words
     * with single spaces.
     */
    private fun words(code: String, amount: String): String =
        CurrencyLocaleFactory.create().formatter(Currency.fromCode(code)).toWords(BigDecimal(amount)).joinToString(" ")

    @Test
    fun amountInWords() {
        assertEquals("сто двадцать один рубль пятьдесят копеек", words("RUB", "121.50"))
        assertEquals("два рубля одна копейка", words("RUB", "2.01"))
        assertEquals("одна тысяча пятьсот тридцать четыре рубля", words("RUB", "1534"))
        assertEquals("ноль рублей", words("RUB", "0"))
        assertEquals("двадцать две гривны двенадцать копеек", words("UAH", "22.12"))
    }
}
