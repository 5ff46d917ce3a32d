package money.words;

/**
 * Grammatical case in which a noun is chosen.
 */
public enum Case {
    /**
     * nominative case
     */
    IMENITEL,
    /**
     * accusative case
     */
    VINITEL
}
