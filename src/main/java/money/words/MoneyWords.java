/*
 * Spells a non-negative amount as words. The whole units and the rounded hundredths are each
 * passed, with their noun forms, to NumberWords.spell in the nominative, and the returned pieces
 * are appended in that order.
 */
package money.words;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MoneyWords {

	private final NounForms wholeForms;
	private final NounForms centForms;

	public MoneyWords(NounForms wholeForms, NounForms centForms) {
		this.wholeForms = wholeForms;
		this.centForms = centForms;
	}

	public List /*String*/ toWords(BigDecimal theMoney) {
		if (theMoney.signum() < 0) {
			throw new IllegalArgumentException("theMoney should not be negative");
		}
		List retval = new ArrayList();
		Case preferableCase = Case.IMENITEL;
		int whole = theMoney.intValue(); // 50r87k
		int cents = (int) Math.round((theMoney.doubleValue() - whole) * 100); // 87k

		boolean needWholeWords = whole > 0;
		boolean needCentsWords = cents != 0 && centForms != null;

		// Whole units are spelled when positive, or when nothing else would be, so zero still
		// yields words. 0.50 spells only cents, unless centForms is null.
		if ((!needWholeWords && !needCentsWords) || needWholeWords) // ноль рублей
		{
			retval.addAll(NumberWords.spell(whole, wholeForms, preferableCase));
		}
		if (needCentsWords) {
			retval.addAll(NumberWords.spell(cents, centForms, preferableCase));
		}

		return retval;
	}

}
