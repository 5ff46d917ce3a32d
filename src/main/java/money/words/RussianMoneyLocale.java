/*
 * Supplies Russian-language currency formatters, each pairing a MoneyWords speller with number
 * patterns that add a full or abbreviated currency suffix. getFormatter looks the currency up in a
 * map built from the formatter fields. For any currency the map lacks, it falls back to the
 * default formatter, which has empty noun forms and never spells cents.
 */
package money.words;

import currency.Currency;
import currency.CurrencyFormatter;
import currency.CurrencyLocale;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Default russian implementation for CurrencyLocale
 * 
 */
public class RussianMoneyLocale implements CurrencyLocale {
	/**
	 * Adapts MoneyWords and its patterns to CurrencyFormatter: format uses the word-suffix
	 * pattern, formatShort uses the abbreviation pattern, and toWords delegates to the speller,
	 * with the amount as the only argument {0}.
	 */
	static class WordsFormatter implements CurrencyFormatter {

		public final MoneyWords moneyWords;
		public final MessageFormat wordFormat;
		public final MessageFormat abbreviationFormat;
		public final MessageFormat plainFormat;

		WordsFormatter(MoneyWords moneyWords, MessageFormat wordFormat,
		               MessageFormat abbreviationFormat, MessageFormat plainFormat) {
			this.moneyWords = moneyWords;
			this.wordFormat = wordFormat;
			this.abbreviationFormat = abbreviationFormat;
			this.plainFormat = plainFormat;
		}

		@Override
		public String format(Object rawAmount) {
			return wordFormat.format(new Object[]{rawAmount});
		}

		@Override
		public List toWords(BigDecimal amount) {
			return moneyWords.toWords(amount);
		}

		@Override
		public String formatShort(Object amount) {
			return abbreviationFormat.format(new Object[]{amount});
		}
	}

	private NounForms emptyForms = new PluralRules("", "", "");
	private NounForms rubleForms = new PluralRules("рубль", "рубля", "рублей");
	private NounForms hryvniaForms = new CasedPluralRules("гривна", "гривны", "гривен", "гривну");
	private NounForms kopeckForms = new CasedPluralRules("копейка", "копейки", "копеек", "копейку");
	private NounForms tengeForms = new PluralRules("тенге", "тенге", "тенге");

	/**
	 * The 0.## pattern prints up to two decimals and drops trailing zeros, so 12.50 becomes 12.5,
	 * using the default locale's separator. The suffixed patterns put a no-break space before the
	 * currency text.
	 */
	private WordsFormatter defaultFormatter = new WordsFormatter(new MoneyWords(emptyForms, null),
	    new MessageFormat("{0,number,0.##}"), new MessageFormat("{0,number,0.##}"), new MessageFormat("{0,number,0.##}"));

	private WordsFormatter rubleFormatter = new WordsFormatter(new MoneyWords(rubleForms, kopeckForms),
	    new MessageFormat("{0,number,0.##}\u00A0руб"), new MessageFormat("{0,number,0.##}\u00A0р"),
	    new MessageFormat("{0,number,0.##}"));

	private WordsFormatter hryvniaFormatter = new WordsFormatter(new MoneyWords(hryvniaForms, kopeckForms),
	    new MessageFormat("{0,number,0.##}\u00A0грн"), new MessageFormat("{0,number,0.##}\u00A0\u20B4"),
	    new MessageFormat("{0,number,0.##}"));

	/**
	 * Uses 0.00, so Belarusian amounts always show two decimals, e.g. 12.50.
	 */
	private WordsFormatter belarusRubleFormatter = new WordsFormatter(new MoneyWords(rubleForms, kopeckForms),
	    new MessageFormat("{0,number,0.00}\u00A0руб"), new MessageFormat("{0,number,0.00}\u00A0Р"),
	    new MessageFormat("{0,number,0.00}"));

	/**
	 * Tenge uses one word for every count and has null cent forms, so cents are never spelled.
	 */
	private WordsFormatter tengeFormatter = new WordsFormatter(new MoneyWords(tengeForms, null),
	    new MessageFormat("{0,number,0.##}\u00A0тг"), new MessageFormat("{0,number,0.##}\u00A0Т"),
	    new MessageFormat("{0,number,0.##}"));

	/**
	 * Filled in an instance initializer, which runs after the formatter fields above because
	 * fields initialize in textual order; declared earlier, it would store nulls.
	 */
	Map formatters = new HashMap() {
		{
			put(Currency.UNKNOWN, defaultFormatter);
			put(Currency.RUB, rubleFormatter);
			put(Currency.UAH, hryvniaFormatter);
			put(Currency.BYN, belarusRubleFormatter);
			put(Currency.KZT, tengeFormatter);
		}
	};

	@Override
	public String getLanguage() {
		return "ru";
	}

	@Override
	public CurrencyFormatter getFormatter(Currency currency) {
		CurrencyFormatter formatter = (CurrencyFormatter) formatters.get(currency);
		return formatter == null ? defaultFormatter : formatter;
	}

}
