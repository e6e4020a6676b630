/*
 * Holds localized text, number symbols and a short date pattern for one locale, all three set
 * together by setBundle. getInstance picks the locale for a request, in order, from a request
 * parameter, the session, a cookie or configuration. It stores the instance in the session under
 * "locale" and in a thread-local, so getThreadResources returns it later on the same thread. The
 * static block makes Brazil the default locale, builds a default instance and seeds the language
 * map with four entries; fillLanguagesMap replaces them from configuration when it lists any.
 * Every getString result passes through replaceUnicodeQuote.
 */
package wfr.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.rules.WFRRuleJSSystemManager;

/**
 * Localized strings, date patterns and number symbols for one locale.
 */
public class Resources implements Serializable {
	/**
	 * Built by setBundle for the same locale as the bundle.
	 */
	private DecimalFormatSymbols decimalSymbols;
	/**
	 * Makes fillLanguagesMap read configuration only once until reset clears it; it is set before
	 * the read.
	 */
	private static boolean hasFillLanguages = false;

	public static final boolean I18N_FIXED = false;

	private SimpleDateFormat dateFormat;
	/**
	 * Returned by getThreadResources when the current thread has none; rebuilt by reset.
	 */
	private static Resources DEFAULT_RESOURCES;
	private static final long serialVersionUID = 2054095487678069664L;
	/**
	 * Keyed by Locale.toString(); the locale constructors accept a locale only if its key is
	 * present here.
	 */
	private static LinkedHashMap<String, Language> languages = new LinkedHashMap<String, Language>();
	public static Locale DEFAULT_LOCALE;

	/**
	 * Not serialized, so it is null after deserialization and getBundle then reloads it with
	 * DEFAULT_LOCALE, not the locale the instance had.
	 */
	private transient ResourceBundle bundle;
	/**
	 * Per-thread instance; every request-taking constructor sets it, and getInstance also sets it
	 * when it reuses a session instance.
	 */
	private static final ThreadLocal<Resources> CURRENT_RESOURCES = new ThreadLocal<Resources>();

	public String getTimePattern() {
		return getTimePattern(Calendar.SECOND);
	}

	/**
	 * Pattern depends on precision: HOUR and HOUR_OF_DAY share one, MINUTE and MILLISECOND have
	 * their own, and any other field, SECOND included, uses the last one.
	 */
	public String getTimePattern(int calendarField) {
		switch (calendarField) {
		case Calendar.HOUR:
		case Calendar.HOUR_OF_DAY:
			return a.a("");
		case Calendar.MINUTE:
			return a.a("");
		case Calendar.MILLISECOND:
			if (false)
				break;
			else
				return a.a("");
		}
		return a.a("");
	}

	public String getDateTimePattern() {
		return getDateTimePattern(Calendar.SECOND);
	}

	/**
	 * Takes the request locale as it is, without checking the languages map.
	 */
	private Resources(HttpServletRequest req) {
		Locale loc = Functions.getLocale(req);
		setBundle(loc);
		if (req != null) {
			req.getSession().setAttribute("locale", this);
		}
		setThreadResources(this);
	}

	private String replaceUnicodeQuote(String s) {
		return s.replace(a.a(""), a.a(""));
	}

	/**
	 * Pads the locale's short date pattern to four year letters and two each of month and day. It
	 * first counts each letter, then inserts the missing ones at the position indexOf finds for a
	 * fixed string. For example, counts for d/M/yy are one, one and two, so one d, one M and two y
	 * are inserted. When a count already meets its target, its loop does not run.
	 */
	public String getDatePattern() {
		@SuppressWarnings("unused")
		int i;
		StringBuilder sb = new StringBuilder(dateFormat.toPattern());
		int qteA = 0;
		int qteM = 0;
		int qteD = 0;
		int x = 0;
		while (x < sb.length()) {
			switch (sb.charAt(x)) {
			default:
			{
				break;
			}
			case 'y':
			{
				qteA++;
				break;
			}
			case 'M':
			{
				qteM++;
				break;
			}
			case 'd':
			{
				qteD++;
				break;
			}
			}
			x++;
		}
		for (i = 0; i < 4 - qteA; i++) {
			sb.insert(sb.indexOf(a.a("")), 'y');
		}
		for (i = 0; i < 2 - qteM; i++) {
			sb.insert(sb.indexOf(a.a("")), 'M');
		}
		for (i = 0; i < 2 - qteD; i++) {
			sb.insert(sb.indexOf(a.a("")), 'd');
		}
		return sb.toString();
	}

	/**
	 * Returns a Resources for the given locale, or for the request's locale when none is given.
	 * @param req the request
	 * @param forceLocale the locale to use, may be null or empty
	 */
	public static Resources getInstance(HttpServletRequest req, String forceLocale) {
		// Loads configured languages first, so the constructor's map check sees them.
		fillLanguagesMap();
		// A non-blank forceLocale wins over the request locale; a locale missing from the map
		// falls back to the request locale in the constructor.
		return new Resources(req, getLocale(req, forceLocale));
	}
	
	public String getDateTimePattern(int calendarField) {
		return getDatePattern() + a.a("") + getTimePattern(calendarField);
	}

	public Locale getLocale() {
		return getBundle().getLocale();
	}

	/**
	 * Each ExceptionMessage argument is first replaced by its own localized text.
	 */
	public String getString(String id, ExceptionMessage... strId) {
		return getString(id, toObjectArray(strId));
	}

	/**
	 * Lazily reloads a missing bundle with the default locale.
	 */
	public ResourceBundle getBundle() {
		if (bundle == null) {
			setBundle(DEFAULT_LOCALE);
		}
		return bundle;
	}

	public DecimalFormatSymbols getDecimalSymbols() {
		return decimalSymbols;
	}

	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	/**
	 * Maps each configured key to a Language whose display name is the first entry of the key's
	 * list. The seeded defaults are cleared only when configuration lists at least one language.
	 * With exactly one configured language, that language also becomes DEFAULT_LOCALE.
	 */
	private static void fillLanguagesMap() {
		if (!hasFillLanguages) {
			hasFillLanguages = true;
			Map<String, List<String>> lstLanguages = WFRConfig.config().getList(a.a(""));
			if (lstLanguages.size() > 0) {
				boolean isSingle = lstLanguages.size() == 1;
				languages.clear();
				Iterator<String> keys = lstLanguages.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					Locale locale = Functions.getLocale(key);
					Language lang = new Language(locale, lstLanguages.get(key).get(0));
					languages.put(key, lang);
					if (isSingle) {
						DEFAULT_LOCALE = locale;		
					}
				}
			}
		}

	}

	public static Map<String, Language> getLanguages() {
		return languages;
	}

	/**
	 * Order matters: clearing the flag and map, reseeding and reloading come before
	 * DEFAULT_RESOURCES is rebuilt, so it uses the possibly changed DEFAULT_LOCALE.
	 */
	protected static void reset(){
		hasFillLanguages = false;
		languages = new LinkedHashMap<String, Language>();
		defaultLanguages();
		fillLanguagesMap();
		DEFAULT_RESOURCES = new Resources(DEFAULT_LOCALE);
	}
	
	/**
	 * The cast throws ClassCastException if the SHORT date instance is not a SimpleDateFormat.
	 */
	private void setBundle(Locale loc) {
		bundle = ResourceBundle.getBundle(a.a(""), loc);
		decimalSymbols = new DecimalFormatSymbols(loc);
		dateFormat = SimpleDateFormat.class.cast(DateFormat.getDateInstance(DateFormat.SHORT, loc));
	}

	private static void defaultLanguages() {
		languages.put(BRAZIL.toString(), new Language(BRAZIL, "Português (Brasil)"));
		languages.put(Locale.US.toString(), new Language(Locale.US, "English (USA)"));
		languages.put(SPANISH.toString(), new Language(SPANISH, "Español"));
		languages.put(Locale.FRANCE.toString(), new Language(Locale.FRANCE, "Français"));
	}
	
	public static final Locale BRAZIL = new Locale(a.a(""), a.a(""));
	public static final Locale SPANISH = new Locale(a.a(""), a.a(""));
	
	static{
		// Runs after BRAZIL and SPANISH are set, because static initializers run in textual order.
		// The default instance is built before the map is seeded, so its constructor finds no key
		// and keeps DEFAULT_LOCALE.
		DEFAULT_LOCALE = BRAZIL;
		DEFAULT_RESOURCES = new Resources(DEFAULT_LOCALE);
		defaultLanguages();
	}

	/**
	 * Precedence is parameter, session, the "WebrunLocale" cookie, then configuration. A non-blank
	 * parameter replaces the session instance, while a session instance is reused without being
	 * rebuilt.
	 */
	public static Resources getInstance(HttpServletRequest req) {
		fillLanguagesMap();
		String theLocale;
		if ((theLocale = req.getParameter("locale")) != null && theLocale.trim().length() > 0) {
			return new Resources(req, theLocale);
		}
		Resources resources = (Resources) req.getSession().getAttribute("locale");
		
		if (resources != null) {
			Resources.setThreadResources(resources);
			return resources;
		}
		theLocale = Functions.getCookie(req, "WebrunLocale");
		if (theLocale != null && theLocale.trim().length() > 0) {
			return new Resources(req, theLocale);
		}
		return new Resources(req, WFRConfig.config().get(a.a(""), a.a("")));
	}

	private static Locale getLocale(HttpServletRequest request, String theLocale) {
		return (theLocale != null && theLocale.trim().length() > 0) ? Functions.getLocale(theLocale) : Functions
				.getLocale(request);
	}

	/**
	 * A known key such as Locale.US.toString() uses that language's locale; an unknown key falls
	 * back to the request locale.
	 */
	private Resources(HttpServletRequest request, String theLocale) {
		if (languages.containsKey(theLocale)) {
			setBundle((languages.get(theLocale)).getLocale());
		} else {
			setBundle(Functions.getLocale(request));
		}
		if (request != null) {
			request.getSession().setAttribute("locale", this);
		}
		setThreadResources(this);
	}

	public static void setThreadResources(Resources r) {
		CURRENT_RESOURCES.set(r);
	}

	/**
	 * Falls back to the static default, so callers get an instance even on threads with no
	 * request.
	 */
	public static Resources getThreadResources() {
		Resources rst = CURRENT_RESOURCES.get();
		if (rst == null)
			rst = DEFAULT_RESOURCES;
		return rst;
	}

	/**
	 * Returns a formated and localized i18n text
	 * 
	 * @param sId
	 *            an instance of ExceptionMessage as a key.
	 * @param args
	 *            to format replacing the correct place in the string.
	 */
	public String getString(ExceptionMessage sId, Object... args) {
		// Formats with MessageFormat in the bundle's locale, so {0} placeholders take args and
		// single quotes in bundle text act as escapes. A missing key yields handleMissingResource
		// output instead of an exception.
		String value;
		try {
			String code = (getBundle()).getString(sId.getValue());
			MessageFormat mf = new MessageFormat(code, getLocale());
			value = mf.format(args);
		} catch (MissingResourceException e) {
			value = handleMissingResource(sId.getValue());
		}
		value = replaceUnicodeQuote(value);
		return value;
	}

	/**
	 * Returns a formated and localized i18n text
	 * 
	 * @param sId
	 *            the key of the text.
	 * @param args
	 *            to format replacing the correct place in the string.
	 */
	public String getString(String sId, Object... args) {
		String value;
		try {
			String code = (getBundle()).getString(sId);
			MessageFormat mf = new MessageFormat(code, getLocale());
			value = mf.format(args);
		} catch (MissingResourceException e) {
			value = handleMissingResource(sId);
		}
		value = replaceUnicodeQuote(value);
		return value;
	}

	/**
	 * Returns a formated and localized i18n text
	 * 
	 * @param sId
	 *            an instance of ExceptionMessage as a key.
	 * @param args
	 *            messages whose localized texts replace the correct place in the string.
	 */
	public String getString(ExceptionMessage sId, ExceptionMessage... args) {
		return getString(sId, toObjectArray(args));
	}

	/**
	 * The array is a String[], which is fine because each slot gets localized text; null elements
	 * resolve through getString(ExceptionMessage) without a lookup.
	 */
	private Object[] toObjectArray(ExceptionMessage[] args) {
		Object[] ret = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			ret[i] = getString(args[i]);
		}
		return ret;
	}

	/**
	 * Returns a localized i18n text
	 * 
	 * @param id
	 *            the key of the text.
	 * @param ifnull
	 *            the text returned when the key is missing.
	 */
	public String getString(String id, String ifnull) {
		String value = null;
		try {
			value = (getBundle()).getString(id);
		} catch (MissingResourceException e) {
			value = ifnull;
		}
		value = replaceUnicodeQuote(value);
		return value;
	}

	/**
	 * Returns a localized i18n text
	 * 
	 * @param sId
	 *            the key of the text.
	 */
	public String getString(String sId) {
		String value;
		try {
			value = (getBundle()).getString(sId);
		} catch (MissingResourceException e) {
			value = handleMissingResource(sId);
		}
		value = replaceUnicodeQuote(value);
		return value;
	}

	/**
	 * Builds bracketed text from the bundle locale, a fixed separator and the key, so missing keys
	 * stay visible in the output.
	 */
	private String handleMissingResource(String sId) {
		return "[" + getBundle().getLocale().toString() + a.a("") + sId + "]";
	}

	/**
	 * Returns a localized i18n text
	 * 
	 * @param sId
	 *            an instance of ExceptionMessage as a key.
	 */
	public String getString(ExceptionMessage sId) {
		return sId == null ? a.a("") : getString(sId.getValue());
	}
	
	/**
	 * Goes through getInstance, so it may create an instance and update the session and
	 * thread-local.
	 */
	public static Locale getLocale(HttpServletRequest req) {
		return getInstance(req).getLocale();
	}
	
	/**
	 * Returns the language filename path related to this reosurces's isntance.
	 */
	public String getI18NFilePath() {
		// Uses the script path for this locale when it is non-blank, otherwise the trimmed path
		// for DEFAULT_LOCALE.
		String ret = null;
		if ((ret = WFRRuleJSSystemManager.getI18NJs(getLocale().toString())) != null && ret.trim().length() != 0) {
			return ret.trim();
		}
		return WFRRuleJSSystemManager.getI18NJs(DEFAULT_LOCALE.toString()).trim();
	}
	
	/**
	 * Unknown language keys map to DEFAULT_LOCALE.
	 */
	public static Locale getLocaleByLanguage(String language) {
		Language lang = null;
		if ((lang = languages.get(language)) == null) {
			return DEFAULT_LOCALE;
		}
		return lang.getLocale();
	}
	
	public static String i18nFilePath(Locale locale) {
		String ret = null;
		if ((ret = WFRRuleJSSystemManager.getI18NJs(locale.toString())) != null && ret.trim().length() != 0) {
			return ret.trim();
		}
		return WFRRuleJSSystemManager.getI18NJs(DEFAULT_LOCALE.toString()).trim();
	}
	
	/**
	 * Used for the default instance and touches neither session nor thread-local; locales missing
	 * from the map become DEFAULT_LOCALE.
	 */
	private Resources(Locale locale){
		if(!languages.containsKey(locale.toString())){
			locale = DEFAULT_LOCALE;
		}
		setBundle(locale);
	}
	
	private Resources(HttpServletRequest request, Locale locale){
		if(!languages.containsKey(locale.toString())){
			locale = Functions.getLocale(request);
		}
		setBundle(locale);
		if(request!=null){
			request.getSession().setAttribute("locale", this);
		}
		setThreadResources(this);
	}

}
