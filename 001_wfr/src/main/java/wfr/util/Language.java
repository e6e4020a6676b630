/*
 * Pairs a Locale with a display description; toString shows the locale, while sorting uses only
 * the description.
 */
package wfr.util;

import java.io.Serializable;
import java.util.Locale;

public class Language implements Serializable, Comparable<Language> {

	private static final long serialVersionUID = -1978276323282942717L;
	
	private static final String UNDEFINED_LOCALE = "Undefined Locale";
	
	public final static String ENGLISH = "English (USA)";	
	public final static String PORTUGUESE = "Português (Brasil)";
	public final static String SPANISH = "Español";
	public final static String FRENCH = "Français";	
	
	private Locale locale;
	private String description;

	public String toString() {
		// A null locale prints a fixed placeholder instead of failing.
		return (locale == null ? UNDEFINED_LOCALE : locale.toString()); 
	}

	public Locale getLocale() {
		return locale;
	}

	public String getDescription() {
		return description;
	}

	public Language(Locale locale, String description) {
		this(locale);
		
		this.description = description;
	}
	
	public Language(Locale locale) {
		this.locale = locale;
	}

	public int compareTo(Language lang) {
		if (lang == null) {
			// A null argument ranks below this one, so nulls sort first.
			return 1;
		}
		
		// Ordering ignores the locale, so equal descriptions compare as 0.
		return getDescription().compareToIgnoreCase(lang.getDescription());
	}

}
