/*
 * Reads a per-user, per-form properties file and turns each entry into a WFRFieldDefaultValue
 * keyed by field name. The file is found through WFRTabable.getUserFile, so it sits beside the
 * user's other settings files.
 */
package wfr.com;

import java.io.File;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Logger;
import wfr.util.Settings;

/**
 * The default values that a user set for the fields of a form, kept as field=value lines in a file of
 * the user's settings for the form.
 */
public class WFRDefaultValue {
	private static Logger logger = Logger.getLogger(WFRDefaultValue.class);
	private HTMLInterface htmlInterface;
	private WFRForm form;

	public WFRDefaultValue(HTMLInterface htmlInterface, WFRForm form) {
		this.htmlInterface = htmlInterface;
		this.form = form;
	}

	/**
	 * Puts into the map, by field name, the default values the user set for the form.
	 */
	public void loadFieldDefaultValuesMap(Map<String, WFRFieldDefaultValue> map) {
		// With no file, or none on disk, the map is left untouched.
		File file = WFRTabable.getUserFile(htmlInterface, form.getCodeStr() + a.a(""));
		if (file != null && file.exists()) {
			Properties values = new Properties();
			// Loading through a Reader decodes the file with the configured charset rather than
			// the ISO-8859-1 that Properties uses for byte streams.
			try (Reader reader = Files.newBufferedReader(file.toPath(), Charset.forName(Settings.CHARSET))) {
				values.load(reader);
			} catch (Exception e) {
				logger.error(htmlInterface.getUser(), form.getSystem().getCode(), e);
				// On a read failure the error is logged and nothing is added, even for entries
				// read before the failure.
				return;
			}
			for (String field : values.stringPropertyNames()) {
				WFRFieldDefaultValue value = new WFRFieldDefaultValue();
				value.setFieldName(field);
				value.setFieldValue(values.getProperty(field));
				// An existing map entry for the same field is replaced.
				map.put(field, value);
			}
		}
	}
}
