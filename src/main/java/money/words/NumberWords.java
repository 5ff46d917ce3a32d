/*
 * spell splits the number into billions, millions, thousands and the last three digits. It spells
 * each non-zero group with addTriad and follows it with that group's noun, then adds the caller's
 * noun chosen for the whole number. addTriad alone decides the gendered forms, by checking whether
 * the group's noun forms are CasedPluralRules.
 */
package money.words;

import java.util.ArrayList;
import java.util.List;

/**
 * Spells a whole number in Russian words followed by the noun in the form the number asks for,
 * e.g. 21 рубль gives [двадцать, один, рубль]. Each word is also the name of its sound file.
 * The nouns that decline in the accusative (CasedPluralRules: гривна, копейка, тысяча) are the
 * feminine ones, so they take "одна/одну" and "две".
 */
public final class NumberWords {
    private static final String[] UNITS = {"ноль", "один", "два", "три", "четыре", "пять", "шесть", "семь",
            "восемь", "девять", "десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать",
            "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
    private static final String[] TENS = {"", "", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят",
            "семьдесят", "восемьдесят", "девяносто"};
    private static final String[] HUNDREDS = {"", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот",
            "семьсот", "восемьсот", "девятьсот"};
    private static final NounForms THOUSANDS = new CasedPluralRules("тысяча", "тысячи", "тысяч", "тысячу");
    private static final NounForms MILLIONS = new PluralRules("миллион", "миллиона", "миллионов");
    private static final NounForms BILLIONS = new PluralRules("миллиард", "миллиарда", "миллиардов");

    private NumberWords() {
    }

    public static List<String> spell(int num, NounForms forms, Case whichCase) {
        List<String> words = new ArrayList<>();
        // Zero has no groups to spell, so the result is the single word "ноль" followed by the
        // noun chosen for 0.
        if (num == 0) {
            words.add(UNITS[0]);
        } else {
            // Integer division picks out each group: 1234567 gives groups 1, 234 and 567. The
            // thousands group spells with THOUSANDS, so 2000 starts with "две", and 1000 with
            // "одна" ("одну" in VINITEL).
            addGroup(words, num / 1000000000, BILLIONS, whichCase);
            addGroup(words, num / 1000000 % 1000, MILLIONS, whichCase);
            addGroup(words, num / 1000 % 1000, THOUSANDS, whichCase);
            addTriad(words, num % 1000, forms, whichCase);
        }
        // The last noun is chosen for the whole number, not for its last group, so for 2021
        // selectWord sees 2021 itself.
        addNoun(words, forms.selectWord(num, whichCase));
        return words;
    }

    /**
     * A zero group, such as the millions of 5000, adds neither words nor its noun.
     */
    private static void addGroup(List<String> words, int n, NounForms forms, Case whichCase) {
        if (n == 0) {
            return;
        }
        addTriad(words, n, forms, whichCase);
        addNoun(words, forms.selectWord(n, whichCase));
    }

    // A noun with no words (unknown currency) adds nothing
    private static void addNoun(List<String> words, String noun) {
        if (!noun.isEmpty()) {
            words.add(noun);
        }
    }

    private static void addTriad(List<String> words, int n, NounForms forms, Case whichCase) {
        boolean feminine = forms instanceof CasedPluralRules;
        if (n / 100 > 0) {
            words.add(HUNDREDS[n / 100]);
        }
        int rest = n % 100;
        // Ten to nineteen are single words and end the triad, so the feminine forms never apply to
        // them: 12 stays "двенадцать".
        if (rest >= 10 && rest < 20) {
            words.add(UNITS[rest]);
            return;
        }
        if (rest >= 20) {
            words.add(TENS[rest / 10]);
        }
        int units = rest % 10;
        // Only units 1 and 2 have feminine forms; e.g. 21000 gives "двадцать", "одна" before the
        // thousand noun.
        if (units == 1 && feminine) {
            words.add(whichCase == Case.VINITEL ? "одну" : "одна");
        } else if (units == 2 && feminine) {
            words.add("две");
        } else if (units > 0) {
            words.add(UNITS[units]);
        }
    }
}
