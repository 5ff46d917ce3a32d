/*
 * Picks one of three fixed noun forms by formOf's plural class and ignores the case argument: 1
 * and 21 take the first form, 2 to 4 and 22 the second, and 0, 5 to 20 and 25 the third.
 */
package money.words;

/**
 *
 * Гроши/грошей/гроша и т.п.
 *
 */
public class PluralRules extends PluralRuleBase {
    final String oneForm;
    final String fourForm;
    final String fiveForm;

    public PluralRules(String oneForm, String fourForm, String fiveForm) {
        this.oneForm = oneForm;
        this.fourForm = fourForm;
        this.fiveForm = fiveForm;
    }

    @Override
    public String selectWord(int num, Case whichCase) {
        PluralForm form = formOf(num);
        switch (form) {
            case ONE:
                return oneForm;
            case FOUR:
                return fourForm;
            case FIVE:
                return fiveForm;
            default:
                throw new IllegalStateException();
        }
    }
}
