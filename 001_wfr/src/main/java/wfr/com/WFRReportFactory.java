/*
 * Builds WFRReport objects from report text. getInstance(system, content) picks the report class
 * from the marker the text starts with. If no marker matches, it pulls a class name out of the
 * text with a regular expression and builds that class reflectively. getInstance(system, code, db)
 * first asks getReportFromRTM for a file-based copy and queries the database only when that
 * returns null. Both paths pass the text to the content-based getInstance and then set the
 * report's name and id.
 */
package wfr.com;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRReportFactory {
	
	/**
	 * Shared by every call, since all members are static.
	 */
	private static Logger logger = Logger.getLogger(WFRReportFactory.class);

	/**
	 * Returns null when content is empty, because no branch matches. Each marker must sit at index
	 * 0, and the first matching marker wins, so the order of these checks decides the type.
	 */
	public static final WFRReport getInstance(WFRSystem system, StringBuffer content) throws WFRException, Exception {
		WFRReport report = null;
		
		if (content.indexOf(a.a("")) == 0) {
			report = new WFRMakerReport(system, content);
		} else if (content.indexOf(a.a("")) == 0) {
			report = new WFRReport(system, content);
		} else if (content.indexOf(a.a("")) == 0) {
			report = new WFRJasperReport(system, content);
		} else if (content.length() != 0) {
			// Any other type names its report class in the content
			WFRReport report2 = null;
			// The first capture group of this pattern must hold a fully qualified class name. If
			// the pattern finds nothing, the method throws ERROR_UNAVAILABLE_REPORT_TYPE.
			String className = a.a("");
			Pattern pat = Pattern.compile(className);
			Matcher matcher = pat.matcher(content.toString());
			if (!matcher.find())
				throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_REPORT_TYPE);
			className = matcher.group(1);
			try {
				// The class needs a public (WFRSystem, StringBuffer) constructor. Any reflection
				// failure, including an exception thrown inside that constructor, is rethrown as
				// ERROR_UNAVAILABLE_REPORT_TYPE.
				Class<?> clazz = Class.forName(className);
				@SuppressWarnings("unchecked")
				Constructor<WFRReport> constructor = (Constructor<WFRReport>) clazz
						.getConstructor(new Class[] { WFRSystem.class, StringBuffer.class });
				report2 = constructor.newInstance(new Object[] { system, content });
				report = WFRReport.class.cast(report2);
			} catch (Exception e) {
				throw new WFRException(e, ExceptionMessage.ERROR_UNAVAILABLE_REPORT_TYPE);
			}

		}
		return report;
	}

	/**
	 * Not instantiable; only the static factory methods are used.
	 */
	private WFRReportFactory() {
	}

	public static final WFRReport getInstance(WFRSystem system, String code, DBConnection db) throws Exception {
		WFRReport report = null;
		StringBuffer buffer = null;

		report = getReportFromRTM(system, code);
		if (report == null) {
			ResultSet rs = null;
			// A numeric code is looked up as a long id. Any other code is looked up together with
			// the system's real code.
			if (Functions.isNumeric(code)) {
				rs = db.getResultSetParameterized(a.a(""), Long.parseLong(code));
			} else {
				rs = db.getResultSetParameterized(a.a(""), system.getRealCode(), code);
			}
			try {
				// Only the first row is read; no row means the code is unknown.
				if (!rs.next())
					throw new WFRException(ExceptionMessage.ERROR_REPORT_CODE_NOT_FOUND, code);

				Object obj = rs.getObject(a.a(""));
				if (obj == null)
					throw new WFRException(ExceptionMessage.ERROR_REPORT_EMPTY, code);
				String tmpStr = "";
				// Blob bytes are decoded with Settings.CHARSET, and Clob text is read as is. JDBC
				// positions start at 1, and the int casts require lengths that fit in an int.
				if (obj instanceof Blob) {
					Blob lob = (Blob) obj;
					tmpStr = new String(lob.getBytes(1, (int) lob.length()), Settings.CHARSET);
				} else if (obj instanceof Clob) {
					Clob lob = (Clob) obj;
					tmpStr = new String(lob.getSubString(1, (int) lob.length()));
				} else if (obj instanceof byte[]) {
					tmpStr = new String((byte[]) obj, Settings.CHARSET);
				} else {
					tmpStr = obj.toString();
					// Removes each span from a start marker up to the first end marker after it,
					// both included, and repeats until no start marker remains.
					while (tmpStr.indexOf(a.a("")) > -1) {
						String token = tmpStr.substring(tmpStr.indexOf(a.a("")),
								tmpStr.indexOf(a.a(""), tmpStr.indexOf(a.a(""))) + 1);
						tmpStr = tmpStr.replace(token, "");
					}
				}
				// Text that is empty after conversion or stripping counts as an empty report.
				if (tmpStr.length() == 0)
					throw new WFRException(ExceptionMessage.ERROR_REPORT_EMPTY, code);
				else
					buffer = new StringBuffer(tmpStr);
				report = WFRReportFactory.getInstance(system, buffer);
				// Name and id come from the row and overwrite anything the content-based factory
				// set.
				report.setName(rs.getString(a.a("")));
				report.setId(rs.getString(a.a("")));
			} finally {
				// The result set is closed on every exit, including the throws above.
				DBConnection.close(rs);
			}
		}
		return (report);
	}

	/**
	 * Returns null so the caller falls back to the database when the system directory is absent,
	 * when the key has no numeric code in the map file, or when a report file is missing.
	 */
	private static WFRReport getReportFromRTM(WFRSystem system, String key) throws WFRException, Exception {
		StringBuffer content = null;
		FileReader fr = null;
		BufferedReader br = null;
		WFRReport report;
		try {
			String codigo = "";
			String nome = "";

			char barra = File.separatorChar;
			String fullDir = WFRConfig.dir() + barra + a.a("") + barra + a.a("")
					+ system.getCode().toLowerCase() + barra;

			logger.debug(a.a("")+fullDir+a.a("")+Functions.exists(fullDir));

			if (!Functions.exists(fullDir)) {
				return null;
			}

			// The map file is split into lines and then into key/value pairs. A numeric key is
			// treated as a code whose value is the name; any other key is a name whose value is
			// the code.
			Map<String, String> mapa = Functions.stringToMap(
					Functions.getFileContent(fullDir + a.a("")).toString(), "\n",
					"");

			if (Functions.isNumeric(key)) {
				codigo = key;
				nome = mapa.get(key);
			} else {
				codigo = mapa.get(key);
				nome = key;
			}

			if (!Functions.isNumeric(codigo)) {
				return null;
			}

			File imagemBridge = new File(WFRConfig.reportsDir() + a.a("") + system.getCode()
					+ a.a("") + key + a.a(""));

			// With a bridge, the bridge file is read line by line, and a separator taken from a
			// system property is appended after each line.
			if (Functions.reportHasBridge(system, key)) {
				logger.debug(a.a("")+imagemBridge.getAbsolutePath()+a.a(""));

				content = new StringBuffer();
				fr = new FileReader(imagemBridge);
				br = new BufferedReader(fr);

				String buf = null;
				while (((buf = br.readLine()) != null)) {
					content.append(buf);
					content.append(System.getProperty(a.a("")));
				}
			} else {

				String reportFilename = fullDir + codigo + a.a("");

				logger.debug(a.a("")+reportFilename+a.a(""));

				// Without a bridge, the code's file is read and marked spans are stripped the same
				// way as in the database path.
				content = Functions.getFileContent(fullDir + codigo + a.a(""));
				while (content.indexOf(a.a("")) > -1) {
					content = content.replace(content.indexOf(a.a("")),
							content.indexOf(a.a(""), content.indexOf(a.a("")))
									+ 1,
							"");
				}
			}

			report = getInstance(system, content);
			if (report != null) {
				report.setName(nome);
				report.setId(codigo);
			}
		} catch (FileNotFoundException e) {
			return null;
		} finally {
			// Both readers are closed whether reading succeeded or threw.
			if (fr != null) {
				fr.close();
			}
			if (br != null) {
				br.close();
			}
		}
		return report;
	}

}
