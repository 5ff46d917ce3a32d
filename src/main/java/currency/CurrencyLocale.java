/*
 * voiceDir and formatter are defaults that only delegate to getLanguage and getFormatter, so an
 * implementation supplies just those two.
 */
package currency;

/**
 * The language amounts are spoken in; its sound files lie in the folder named after it.
 */
public interface CurrencyLocale {
    String getLanguage();

    CurrencyFormatter getFormatter(Currency currency);

    default String voiceDir() {
        return getLanguage();
    }

    default CurrencyFormatter formatter(Currency currency) {
        return getFormatter(currency);
    }
}
