/*
 * Translations are loaded only by generateTranslationsFile, so until it runs, and for any language
 * without a file, translate returns the text unchanged. Each load clears the map and reads, from
 * the system's folder, one Properties per runtime language other than the base one. translate
 * resolves an empty source language to the base language and looks the text up as a key in the
 * target language's properties.
 */
package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;

/**
 * Translation of a system's own texts (descriptions, captions, messages) into the user's language.
 * Each language of the runtime has a translations file in the system's folder: a properties file
 * that maps a text, as the system holds it, to its translation.
 */
public class ApplicationResources {

	private static Logger logger = Logger.getLogger(ApplicationResources.class);

	private WFRSystem sys;

	/**
	 * Language code, as Resources.getLanguages gives it, to its loaded texts; the base language
	 * never has an entry.
	 */
	private Map<String, Properties> translations = new HashMap<String, Properties>();

	public ApplicationResources(WFRSystem sys, DBConnection db) {
		this.sys = sys;
	}

	/**
	 * @return the language the system is written in
	 */
	public String getBaseLanguage() {
		// An unset or empty base-language property falls back to Resources.DEFAULT_LOCALE, so the
		// result is never empty.
		String language = sys.getProperty(ComponentProperty.IDIOMA_BASE);
		return language != null && language.length() > 0 ? language : Resources.DEFAULT_LOCALE.toString();
	}

	/**
	 * Loads the translations file of each language but the base one, generating the empty file
	 * (to be filled in) where the system's folder has none yet.
	 */
	public void generateTranslationsFile() {
		File folder = new File(WFRConfig.systemsDir() + a.a("") + sys.getCode() + a.a(""));
		translations.clear();
		for (String language : Resources.getLanguages().keySet()) {
			// The base language needs no translations; the comparison ignores case.
			if (language.equalsIgnoreCase(getBaseLanguage()))
				continue;
			File file = new File(folder, language + a.a(""));
			Properties texts = new Properties();
			try {
				// An existing file is read with Settings.CHARSET; otherwise an empty file is
				// written only when the folder exists, so a missing folder is never created, and
				// that file holds only the date comment Properties.store always writes.
				if (file.exists()) {
					Reader in = new InputStreamReader(new FileInputStream(file), Settings.CHARSET);
					try {
						texts.load(in);
					} finally {
						in.close();
					}
				} else if (folder.isDirectory()) {
					Writer out = new OutputStreamWriter(new FileOutputStream(file), Settings.CHARSET);
					try {
						texts.store(out, null);
					} finally {
						out.close();
					}
				}
			} catch (IOException e) {
				logger.error(sys.getCode(), "", e);
			}
			// Reached even after a logged read or write failure, so the language still gets an
			// entry, empty or partly loaded, and translate falls back to the text for what is
			// missing.
			translations.put(language, texts);
		}
	}

	/**
	 * @param text the text
	 * @param lang the language the text is written in; the base language when null or empty
	 * @param target the language to translate into
	 * @return the translation, or the text itself when there is none
	 */
	public String translate(String text, String lang, String target) {
		// Null or empty text, and a null target, come back as given.
		if (text == null || text.length() == 0 || target == null)
			return text;
		if (lang == null || lang.length() == 0)
			lang = getBaseLanguage();
		// No lookup when source and target are the same language, ignoring case.
		if (lang.equalsIgnoreCase(target))
			return text;
		Properties texts = translations.get(target);
		String translated = texts != null ? texts.getProperty(text) : null;
		// An empty translation counts as none; e.g. an entry "Save=" leaves "Save" as it is.
		return translated != null && translated.length() > 0 ? translated : text;
	}
}
