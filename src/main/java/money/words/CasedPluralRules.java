/*
 * Chooses a noun form by formOf's plural class and by grammatical case; the accusative differs
 * only in the ONE class. With the kopeck forms, 21 gives копейка in the nominative and копейку in
 * the accusative, while 3 and 5 give the same word in both cases.
 */
package money.words;

public class CasedPluralRules extends PluralRuleBase {
	final String oneForm;
	final String fourForm;
	final String fiveForm;
	final String accusativeOneForm;
	
	public CasedPluralRules(String oneForm, String fourForm, String fiveForm, String accusativeOneForm) {
		this.oneForm = oneForm;
		this.fourForm = fourForm;
		this.fiveForm = fiveForm;
		this.accusativeOneForm = accusativeOneForm;
	}

	@Override
	public String selectWord(int num, Case whichCase) {
		PluralForm form = formOf(num);
		switch (whichCase) {
			case IMENITEL:
				switch (form) {
					case ONE:
						return oneForm;
					case FOUR:
						return fourForm;
					case FIVE:
						return fiveForm;
				}
			case VINITEL:
				switch (form) {
					case ONE:
						return accusativeOneForm;
					case FOUR:
						return fourForm;
					case FIVE:
						return fiveForm;
				}
		}
		throw new IllegalStateException();
	}

}
