/*
 * Implemented per currency and handed out by CurrencyLocale.getFormatter; toWords returns an
 * amount's words as a list.
 */
package currency;

import java.math.BigDecimal;
import java.util.List;

/**
 * Formats amounts of one currency: with its name, abbreviated, or as words to be spoken.
 */
public interface CurrencyFormatter {
    String format(Object amount);

    List<String> toWords(BigDecimal amount);

    String formatShort(Object amount);
}
