/*
 * create always returns a new RussianMoneyLocale; the private constructor keeps the class from
 * being instantiated.
 */
package currency;

import money.words.RussianMoneyLocale;

public final class CurrencyLocaleFactory {
    private CurrencyLocaleFactory() {
    }

    public static CurrencyLocale create() {
        return new RussianMoneyLocale();
    }
}
