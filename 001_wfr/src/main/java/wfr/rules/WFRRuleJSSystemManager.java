/*
 * Builds the client-side rule scripts of a system. processRules reads every rule row and parses
 * its XML, and save compiles each rule through one WFRRuleJSCompiler into a single file,
 * registering the names that isJSRule checks. A reduced file gets one line per rule that points at
 * the full file. createFromXML does the same for rules supplied as XML elements, writing the maker
 * flow file. The static locale map of text scripts is shared by all instances and rebuilt by
 * processI18NJs.
 */
package wfr.rules;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Regras cliente do sistema: compila as regras JavaScript num arquivo do
 * sistema (e num arquivo reduzido, que importa o completo quando uma regra e
 * chamada), as regras dos componentes maker flow no seu arquivo, e guarda os
 * nomes das regras cliente. Tambem guarda os arquivos de internacionalizacao.
 */
public class WFRRuleJSSystemManager {

	private static final String FILE_DIR = "jsRule";
	private static final String I18N_DIR = a.a("");
	/**
	 * Maps locale to script path; because it is static, the last processI18NJs call serves every
	 * system.
	 */
	private static final Map<String, String> i18nJs = new HashMap<String, String>();
	private static Logger logger = Logger.getLogger(WFRRuleJSSystemManager.class);
	private WFRSystem sys;
	private WFRRuleJSCompiler compiler;
	/**
	 * Holds both the original and the reduced names of compiled rules; nothing here removes
	 * entries, so later compilations only add to it.
	 */
	private Set<String> jsRules = new HashSet<String>();
	private List<String> makerFlowRules = new ArrayList<String>();
	private String jsName;
	private String reducedJsName;
	private boolean distinctJSSupport;

	public WFRRuleJSSystemManager(WFRSystem sys) {
		this.sys = sys;
		this.compiler = new WFRRuleJSCompiler(sys);
	}

	/**
	 * True when the database holds the form dependences of the rules, so each
	 * form imports only the rules it uses (WFRRuleJSManager.process).
	 */
	public boolean distinctJSSupport() {
		return distinctJSSupport;
	}

	public String getJsName() {
		return jsName;
	}

	public String getReducedJsName() {
		return reducedJsName;
	}

	public String getJsMakerFlowComponentsName() {
		return FILE_DIR + "/" + sys.getCode().toLowerCase() + a.a("");
	}

	public boolean hasMakerFlowComponents() {
		return new File(WFRConfig.dir(), getJsMakerFlowComponentsName()).exists();
	}

	public void setMakerFlowRules(List<String> makerFlowRules) {
		this.makerFlowRules = makerFlowRules;
	}

	public boolean isJSRule(String name) {
		return jsRules.contains(name) || makerFlowRules.contains(name);
	}

	/**
	 * Compila as regras cliente do banco do sistema.
	 */
	public void processRules(DBConnection db) throws Exception {
		// Decided on each run from whether the dependence table exists in the given connection.
		distinctJSSupport = Functions.tableExists(WFRRuleJSDependence.TAB_NAME, db);
		List<Rule> rules = new ArrayList<Rule>();
		DBConnection conn = sys.getFRConnection(db);
		ResultSet rs = null;
		try {
			rs = conn.getResultSet(a.a(""));
			while (rs.next()) {
				Rule rule = new Rule();
				rule.setCodigo(rs.getLong(a.a("")));
				rule.setNomeOriginal(rs.getString(a.a("")));
				rule.setDescricao(rs.getString(a.a("")));
				rule.setHash(rs.getString(a.a("")));
				int index = rs.findColumn(a.a(""));
				String source;
				// Binary columns may hold gzip data, detected from the bytes themselves, and are
				// otherwise decoded with Settings.CHARSET; text columns are read directly.
				switch (rs.getMetaData().getColumnType(index)) {
				case Types.BLOB:
				case Types.BINARY:
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
					byte[] b = rs.getBytes(index);
					source = Functions.isGZipCompressed(b) ? Functions.uncompressing(b) : new String(b, Settings.CHARSET);
					break;
				default:
					source = rs.getString(index);
				}
				if (source != null && source.trim().length() > 0) {
					rule.setRoot(Functions.parseXMLString(source.trim(), null, false).getRootElement());
				} else {
					// A rule with null or blank source gets no root, only the error flag, and
					// still goes to save, which logs any exception from compiling it and
					// continues.
					rule.setCompressedError(true);
				}
				rules.add(rule);
			}
		} finally {
			// Closes the result set and the temporary connection even when reading fails.
			DBConnection.close(rs);
			sys.closeTempConnection(conn);
		}
		String name = FILE_DIR + "/" + sys.getCode().toLowerCase();
		// save must run before the loop below because it sets the reduced names that the lines of
		// the reduced file use.
		jsName = save(rules, name + a.a(""));
		reducedJsName = name + a.a("");
		StringBuilder reduced = new StringBuilder();
		// Writes one line per rule, including rules whose compilation failed.
		for (Rule rule : rules) {
			reduced.append(a.a("")).append(rule.getNome()).append(a.a("")).append(jsName).append(a.a("")).append("\n");
		}
		Functions.saveBytesToFile(reduced.toString().getBytes(Settings.CHARSET), WFRConfig.dir() + File.separator + reducedJsName);
	}

	/**
	 * Compila as regras cliente dos elementos XML (componentes maker flow).
	 */
	public void createFromXML(List<Element> list) throws Exception {
		List<Rule> rules = new ArrayList<Rule>();
		for (Element el : list) {
			Rule rule = new Rule();
			rule.setNomeOriginal(((Element) XPath.selectSingleNode(el, a.a(""))).getTextTrim());
			rule.setDescricao(((Element) XPath.selectSingleNode(el, a.a(""))).getTextTrim());
			String source = Functions.getStringFromBase64(((Element) XPath.selectSingleNode(el, a.a(""))).getText());
			rule.setRoot(Functions.parseXMLString(source.trim(), null, false).getRootElement());
			rules.add(rule);
		}
		save(rules, getJsMakerFlowComponentsName());
	}

	private String save(List<Rule> rules, String fileName) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Rule rule : rules) {
			// All names are set and registered before any compilation, so isJSRule also reports a
			// rule that later fails to compile.
			rule.setNome(RulesFunctions.reduceVariable(rule.getNomeOriginal()));
			jsRules.add(rule.getNomeOriginal());
			jsRules.add(rule.getNome());
		}
		for (Rule rule : rules) {
			try {
				// The compiler leaves a placeholder for the function name, which is replaced here
				// by the reduced rule name.
				sb.append(compiler.getJsFunction(rule).replace(a.a(""), rule.getNome()));
			} catch (Exception e) {
				// A failing rule is logged and left out of the file, and the remaining rules are
				// still written.
				logger.error("SYSTEM", sys.getCode(), e.getMessage(), e);
			}
		}
		// The file is written even when every rule failed, in which case it holds no functions.
		Functions.saveBytesToFile(sb.toString().getBytes(Settings.CHARSET), WFRConfig.dir() + File.separator + fileName);
		return fileName;
	}

	/**
	 * Returns the script of the locale's texts, or an empty string when there is none.
	 */
	public static String getI18NJs(String locale) {
		String path = i18nJs.get(locale);
		return path == null ? "" : path;
	}

	/**
	 * Reads the scripts of the texts, one a locale (named after the locale),
	 * from the texts folder of the application.
	 */
	public static void processI18NJs() {
		i18nJs.clear();
		File[] files = new File(WFRConfig.dir(), I18N_DIR).listFiles();
		// listFiles returns null when the folder is missing, which leaves the map empty.
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(a.a(""))) {
					// The key is the file name after replaceAll strips its pattern, and the value
					// is the path relative to the application folder.
					i18nJs.put(file.getName().replaceAll(a.a(""), ""), I18N_DIR + "/" + file.getName());
				}
			}
		}
	}
}
