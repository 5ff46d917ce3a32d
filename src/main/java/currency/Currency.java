/*
 * fromCode compares names case-insensitively, so "rub" and "RUB" both give RUB.
 */
package currency;

/**
 * Currency of the amounts the server sends, by its code (PacketPrefsCommon.currency).
 */
public enum Currency {
    UNKNOWN, RUB, UAH, BYN, KZT;

    /**
     * Matches the code to a constant by name, ignoring case; an empty, null or unknown code gives
     * UNKNOWN.
     */
    public static Currency fromCode(String code) {
        // A code of "unknown" matches UNKNOWN by name, which gives the same result as no match.
        for (Currency c : values()) {
            if (c.name().equalsIgnoreCase(code)) {
                return c;
            }
        }
        return UNKNOWN;
    }
}
