package money.words;

/**
 * 
 * Provides forms of a russian noun for a number
 * 
 */
public interface NounForms {
	/**
	 * @return word to use for number
	 */
	String selectWord(int num, Case whichCase);
}
