package money.words;

public abstract class PluralRuleBase implements NounForms {
    enum PluralForm {
        ONE, FOUR, FIVE
    }

    /**
     * @return grammatical plural form of word for given number
     */
    protected PluralForm formOf(int num) {
        // E.g. 21 gives ONE, 23 FOUR, 112 FIVE (tens digit 1). Negative numbers always give FIVE,
        // since Java remainders are then negative.
        int units = num % 10;
        int tens = (num) % 100 / 10;

        if (tens == 1) { // x10 through x19
            return PluralForm.FIVE;
        } else {
            switch (units) {
                case 1:
                    return PluralForm.ONE; // xx1
                case 2:
                case 3:
                case 4:
                    return PluralForm.FOUR; // xx2 through xx4
                default:
                    return PluralForm.FIVE; // xx0, xx5 through xx9
            }
        }
    }
}
