/*
 * Turns stored rule definitions into compiled classes and hands out instances of them. Rule XML
 * comes either from a database row (create, getRuleDefinition) or from a supplied element
 * (createFromXML). A compiler picked from the connection's driver turns it into source, which is
 * written under fileDir and compiled. The result is cached in the rules map under rule name plus
 * suffix. getRuleClass either rebuilds per debug or profiling session and loads through
 * rulesClassLoader, or, when the system is not reloadable, loads the class directly through
 * WebrunClassLoader. Running rule instances are tracked by RID under the object's lock.
 */
package wfr.rules;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

public class WFRRuleManager {

	private static final String wfrRuleName = "";
	/**
	 * Cache of compiled rules keyed by original rule name concatenated with the suffix. Entries
	 * keep name, hash and path, but cleanRule clears their function text and XML root before
	 * insertion.
	 */
	private Map<String, Rule> rules = new ConcurrentHashMap<String, Rule>();
	public static final int DATABASE = 0;
	public static final int CLIENT = 1;
	public static final int SERVER = 2;
	private String fileDir;
	private String filePackage;
	private WFRSystem sys;
	private WebServiceImporter wsImporter;
	private WebServiceImporter2 wsImporter2;
	/**
	 * Plain HashMap, so every access goes through the synchronized methods that add, remove, fetch
	 * or list running rules.
	 */
	private Map<Integer, WFRRule> runningRules;
	private static Logger logger = Logger.getLogger(WFRRuleManager.class);
	private RulesClassLoader rulesClassLoader;
	/**
	 * Maps the raw code text of a Java function to its generated class name, so later calls with
	 * the same code skip the class-file check and compile step.
	 */
	private Map<String, String> javaFunctions;
	public static final String CODE_EXTENSION = Functions.isDotNetPlatform() ? a.a("") : "";

	public WFRSystem getSys() {
		return sys;
	}

	/**
	 * Returns the path of the generated source file, or null when verifyHash is set and the cached
	 * rule for ruleName+serverSuffix already has the row's hash. With addRule it compiles if
	 * needed and caches; without it, it only writes the source. With no matching row it falls back
	 * to the cached path for the suffixed key, then, for some suffix prefixes, to the unsuffixed
	 * key, and otherwise throws. SQLExceptions are logged and not rethrown, so the caller then
	 * gets whatever filePath held, possibly null.
	 */
	public String create(DBConnection conn, String ruleName, String serverSuffix, boolean verifyHash, boolean isServer, boolean isDebugging, boolean isProfiling, boolean addRule)
			throws Exception {
		// The returned connection may be a temporary one, which is why finally passes it to
		// closeTempConnection.
		conn = sys.getFRConnection(conn);
		ResultSet rs = null;
		PreparedStatement ps = null;
		String filePath = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(a.a(""));
			sql.append(a.a(""));
			sql.append(a.a(""));
			ps = conn.getPreparedStatement(sql.toString());
			ps.setString(1, ruleName);
			rs = ps.executeQuery();
			if (rs.next()) {
				int idAplicacaoOrigem = rs.getInt(a.a(""));
				// Rows whose origin application id is not SERVER are rejected before any source is
				// read or compiled.
				checkTarget(ruleName, idAplicacaoOrigem);
				String nome = rs.getString(a.a(""));
				String hash = rs.getString(a.a(""));
				String descricao = rs.getString(a.a(""));

				String source = "";
				int index = rs.findColumn(a.a(""));

				// Binary column types are read as bytes, gunzipped if compressed or else decoded
				// with Settings.CHARSET. Any other column type is read directly as a string.
				switch (rs.getMetaData().getColumnType(index)) {
				case Types.BLOB:
				case Types.BINARY:
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
					boolean isBytes = true;
					if (isBytes) {
						byte[] b = rs.getBytes(index);
						if (Functions.isGZipCompressed(b)) {
							source = Functions.uncompressing(b);
						} else {
							source = new String(rs.getBytes(index), Settings.CHARSET);
						}
					}
					break;
				default:
					source = rs.getString(index);
				}

				Rule rule = new Rule();
				rule.setNomeOriginal(nome);
				rule.setHash(hash);
				rule.setDescricao(descricao);
				rule.setDebugMode(isDebugging);
				rule.setProfileMode(isProfiling);

				// Unchanged hash means the cached class is current, so nothing is regenerated and
				// null is returned.
				if (verifyHash) {
					Rule oldRule = rules.get(ruleName+ serverSuffix);
					if ((oldRule != null) && (oldRule.getHash().equals(rule.getHash()))) {
						return null;
					}
				}
				// Appending the suffix gives each debug or profile session its own class name,
				// separate from the plain rule's class.
				String ruleClassName = RulesFunctions.reduceVariable(rule.getNomeOriginal() + serverSuffix);
				rule.setNome(ruleClassName);
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(source.trim()));
				SAXBuilder parser = new SAXBuilder();
				// Disabling external general and parameter entities stops the parser from loading
				// outside resources referenced by the rule XML.
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc;
				doc = parser.build(is);
				Element root = doc.getRootElement();
				rule.setRoot(root);

				WFRRuleCompilerAb compiler = getRuleCompilerInstance(conn, isServer);
				compiler.getFunction(rule, filePackage, "");
				filePath = fileDir + rule.getNome() + CODE_EXTENSION;
				rule.setPath(filePath);
				if (addRule) {
					// Compilation is skipped when the loader already reports a class file for this
					// name and hash.
					if (!rulesClassLoader.classFileExists(filePackage + a.a("") + rule.getNome() + serverSuffix, rule.getHash())) {
						Functions.saveBytesToFile(rule.getFunction().getBytes(Settings.CHARSET), filePath);
						rulesClassLoader.compile(filePath, rule.getNomeOriginal(), rule.getHash());
					}
					// Dropping the generated text and the XML tree keeps them out of the
					// long-lived cache; only metadata and path remain.
					cleanRule(rule);
					rules.put(ruleName+serverSuffix, rule);
				} else {
					// Source-only mode: nothing is compiled or cached, which is what
					// createSourceFile relies on.
					Functions.saveBytesToFile(rule.getFunction().getBytes(Settings.CHARSET), filePath);
				}
			} else if (rules.get(ruleName+serverSuffix) != null) {
				filePath = rules.get(ruleName+serverSuffix).getPath();
			} else if ((serverSuffix.startsWith(a.a(""))|| serverSuffix.startsWith(a.a(""))) && (rules.get(ruleName) != null)) {
				filePath = rules.get(ruleName).getPath();
			} else {
				throw new WFRRuleException(ExceptionMessage.ERROR_RULE_NOT_FOUND, ruleName + serverSuffix);
			}
		} catch (SQLException e) {
			logger.error("", sys.getCode(), e.getMessage(), e);
		} finally {
			DBConnection.close(rs);
			sys.closeTempConnection(conn);
		}
		return filePath;
	}

	/**
	 * The class must have a public constructor taking manager, connection, client and form data.
	 * After construction, create is still called with the same arguments before the rule name is
	 * set.
	 */
	public WFRRule getRuleInstance(String ruleName, DBConnection conn, WFRRuleClient ruleClient, WFRFormData FormData) throws Exception {
		Class c = WebrunClassLoader.forName(filePackage + a.a("") + RulesFunctions.reduceVariable(ruleName));
		Constructor ct = c.getConstructor(new Class[] { WFRRuleManager.class, DBConnection.class, WFRRuleClient.class, WFRFormData.class });
		WFRRule rule = WFRRule.class.cast(ct.newInstance(new Object[] { this, conn, ruleClient, FormData }));
		rule.create(this, conn, ruleClient, FormData);
		rule.setRuleName(ruleName);
		return rule;
	}

	public synchronized void removeRunningRule(WFRRule rule) {
		runningRules.remove(rule.getRID());
	}

	/**
	 * A missing RID means the rule was removed or never registered, reported as a stopped
	 * execution.
	 */
	public synchronized WFRRule getRunningRule(int RID) throws Exception {
		if (!runningRules.containsKey(RID)) {
			throw new WFRException(ExceptionMessage.ERROR_STOPPED_RULE_EXECUTION);
		}
		return runningRules.get(RID);
	}

	/**
	 * The rule must already be cached under ruleName+serverSuffix. A missing key leaves rule null
	 * and the next line throws, which getRuleClass catches to retry with the unsuffixed name.
	 */
	public WFRRule getCompiledRuleClass(String ruleName, String serverSuffix, WFRRuleClient ruleClient, DBConnection conn, WFRFormData formData) throws Exception {
		Rule rule = rules.get(ruleName+serverSuffix);
		Class ruleClass = rulesClassLoader.loadClass(filePackage + a.a("") + rule.getNome(), rule.getHash());
		if (ruleClass == null) {
			throw new WFRException(ExceptionMessage.ERROR_RULE_CLASS_NOT_FOUND, a.a("") + sys.getCode().toLowerCase() + a.a("")
					+ rule.getNome());
		}

		// Needs a no-argument constructor; all state arrives through create afterwards.
		WFRRule result = WFRRule.class.cast(ruleClass.newInstance());
		result.create(this, conn, ruleClient, formData);
		result.setRuleName(ruleName);
		return result;
	}

	public WebServiceImporter2 getWebServiceImporter2() {
		return wsImporter2;
	}

	/**
	 * Each field is read from a child node of rootRule selected by XPath. The origin check runs
	 * only when that node exists and holds a numeric value. The compiler is always created in
	 * server mode, and the rule is cached under rName+serverSuffix.
	 */
	public String createFromXML(DBConnection conn, Element rootRule, String serverSuffix) throws Exception {
		XPath xpath = XPath.newInstance(a.a(""));
		Element rootDatabase = (Element) xpath.selectSingleNode(rootRule);
		String rName = rootDatabase.getTextTrim();

		xpath = XPath.newInstance(a.a(""));
		rootDatabase = (Element) xpath.selectSingleNode(rootRule);
		Element idAplicacaoOrigem;
		if (((idAplicacaoOrigem = rootDatabase) != null) && (idAplicacaoOrigem.getTextTrim().length() > 0)
				&& (Functions.isNumeric(idAplicacaoOrigem.getTextTrim()))) {
			int id = Integer.parseInt(idAplicacaoOrigem.getTextTrim());
			checkTarget(rName, id);
		}

		xpath = XPath.newInstance(a.a(""));
		rootDatabase = (Element) xpath.selectSingleNode(rootRule);
		String hash = "";
		// Outside reloadable mode the hash stays empty, since class lookup then goes by name only.
		if (sys.isReloadable()) {
			hash = rootDatabase.getTextTrim();
		}
		xpath = XPath.newInstance(a.a(""));
		rootDatabase = (Element) xpath.selectSingleNode(rootRule);
		String descricao = rootDatabase.getTextTrim();

		xpath = XPath.newInstance(a.a(""));
		rootDatabase = (Element) xpath.selectSingleNode(rootRule);
		String source = rootDatabase.getText();
		// The source node carries Base64 text, decoded and trimmed before XML parsing.
		source = Functions.getStringFromBase64(source);
		source = source.trim();

		Rule rule = new Rule();
		rule.setNomeOriginal(rName);
		rule.setHash(hash);
		rule.setDescricao(descricao);
		String ruleClassName = RulesFunctions.reduceVariable(rule.getNomeOriginal() + serverSuffix);
		rule.setNome(ruleClassName);

		Document doc = Functions.parseXMLString(source, null, false);
		Element root = doc.getRootElement();
		rule.setRoot(root);

		WFRRuleCompilerAb compiler = getRuleCompilerInstance(conn, true);
		compiler.getFunction(rule, filePackage, "");
		String filePath = fileDir + rule.getNome() + CODE_EXTENSION;
		rule.setPath(filePath);
		// Reloadable mode compiles through rulesClassLoader when no class exists for this hash, or
		// just rewrites the source for code generation. Otherwise it checks WebrunClassLoader and
		// compiles with rulesClassLoader on .NET or Functions.compileFile elsewhere.
		if (sys.isReloadable()) {
			if (!rulesClassLoader.classFileExists(filePackage + a.a("") + ruleClassName, hash)) {
				Functions.saveBytesToFile(rule.getFunction().getBytes(Settings.CHARSET), filePath);
				rulesClassLoader.compile(filePath, rule.getNomeOriginal(), rule.getHash());
			} else if (sys.isForCodeGeneration()) {
				Functions.saveBytesToFile(rule.getFunction().getBytes(Settings.CHARSET), filePath);
			}
		} else {
			if (!WebrunClassLoader.classFileExists(filePackage + a.a("") + ruleClassName)) {
				Functions.saveBytesToFile(rule.getFunction().getBytes(Settings.CHARSET), filePath);
				if (Functions.isDotNetPlatform()) {
					rulesClassLoader.compile(filePath, rule.getNomeOriginal(), rule.getHash());
				} else {
					Functions.compileFile(filePath, ruleClassName);
				}
			}
		}
		cleanRule(rule);
		rules.put(rName+serverSuffix, rule);
		return filePath;
	}

	/**
	 * Tries the reduced name first, then the name as given. It returns null instead of throwing
	 * when both lookups fail.
	 */
	public Class<?> getRuleClass(String name) {
		try {
			return WebrunClassLoader.forName(filePackage + a.a("") + RulesFunctions.reduceVariable(name));
		} catch (Exception e) {
			try {
				return WebrunClassLoader.forName(filePackage + a.a("") + name);
			} catch (Exception e1) {
			}
		}
		return null;
	}

	/**
	 * The compiler class name is built from the driver name, with a fixed class as fallback when
	 * it is not found. Either class needs a (WFRSystem, boolean) constructor, the boolean being
	 * isServer.
	 */
	private WFRRuleCompilerAb getRuleCompilerInstance(DBConnection conn, boolean isServer) throws Exception {
		Class c;
		try {
			c = Class.forName("" + conn.getDriverName());
		} catch (ClassNotFoundException ex) {
			c = Class.forName("");
		}
		Constructor ct = c.getConstructor(new Class[] { WFRSystem.class, Boolean.TYPE });

		return WFRRuleCompilerAb.class.cast(ct.newInstance(new Object[] { sys, Boolean.valueOf(isServer) }));
	}

	/**
	 * Copies the compiled file found by rulePath into the package folder under path. On .NET the
	 * target file name is also prefixed with the package.
	 */
	public void copyCompiledClass(String rulesName, String serverSuffix, String path) throws Exception {
		File fileFromPath = new File(sys.getRuleManager().rulePath(rulesName, serverSuffix));

		if (!Functions.isDotNetPlatform()) {
			Functions.copyFileTo(fileFromPath, new File(path + filePackage.replace(a.a(""), File.separator) + File.separator + Functions.reduceVariable(rulesName) + a.a("")));
		} else {
			Functions.copyFileTo(fileFromPath, new File(path + filePackage.replace(a.a(""), File.separator) + File.separator + filePackage + a.a("") + Functions.reduceVariable(rulesName) + a.a("")));
		}
	}

	/**
	 * Only SERVER (2) passes; DATABASE (0), CLIENT (1) and any other id throw with the rule name.
	 */
	private void checkTarget(String rulesName, int destAplicationID) throws WFRException {
		if (destAplicationID != SERVER) {
			throw new WFRException(ExceptionMessage.ERROR_SERVER_RULE_TYPE, rulesName);
		}
	}

	/**
	 * Writes source only: no hash check, server mode, no debug or profile, nothing compiled or
	 * cached.
	 */
	public String createSourceFile(DBConnection conn, String regra) throws Exception {
		return create(conn, regra, "", false, true, false, false, false);
	}

	/**
	 * Class names come from the absolute hashCode of the code text. A first call compiles only
	 * when no class file exists yet, and later calls reuse the name stored in javaFunctions.
	 */
	public WFRRule getJavaFunction(String code, DBConnection conn, WFRRuleClient ruleClient, WFRFormData formData) throws Exception {
		String className = javaFunctions.get(code);
		Class c;
		if (className != null) {
			c = WebrunClassLoader.forName(className);
		} else {
			String functionName = a.a("") + Math.abs(code.hashCode());
			className = filePackage + a.a("") + functionName;
			if (!WebrunClassLoader.classFileExists(className)) {
				WFRRuleCompilerAb compiler = getRuleCompilerInstance(conn, false);

				StringBuilder sb = compiler.compileJavaFunction(code, filePackage, functionName, "");

				Functions.saveBytesToFile(sb.toString().getBytes(Settings.CHARSET), fileDir + functionName + CODE_EXTENSION);
				Functions.compileFile(fileDir + functionName + CODE_EXTENSION, a.a("") + className + "");
			}

			javaFunctions.put(code, className);
			c = WebrunClassLoader.forName(className);
		}
		WFRRule rule = WFRRule.class.cast(c.newInstance());
		rule.create(this, conn, ruleClient, formData);
		return rule;
	}

	public WebServiceImporter getWebServiceImporter() {
		return wsImporter;
	}

	/**
	 * Returns a snapshot copy, including suffixed session keys, so callers can iterate while the
	 * cache changes.
	 */
	public List<String> getRulesNameList() {
		List<String> names = new ArrayList<String>();
		for (String name : rules.keySet()) {
			names.add(name);
		}
		return names;
	}

	/**
	 * Source folder and package are both built from the lowercased system code. The parameter sys,
	 * not the field, is used here because the field is assigned last.
	 */
	public WFRRuleManager(WFRSystem sys) throws Exception {
		runningRules = new HashMap<Integer, WFRRule>();
		wsImporter = new WebServiceImporter();
		wsImporter2 = new WebServiceImporter2();
		rulesClassLoader = new RulesClassLoader();
		javaFunctions = new ConcurrentHashMap<String, String>();
		String fileDirTemp = a.a("") + sys.getCode().toLowerCase() + a.a("");
		fileDir = Functions.rulesSourceFolder() + fileDirTemp;
		filePackage = a.a("") + sys.getCode().toLowerCase() + a.a("");
		this.sys = sys;
	}

	/**
	 * The copy is taken under the lock, so callers get a stable array even while rules start or
	 * stop.
	 */
	public synchronized Object[] getRunningRules() {
		return runningRules.values().toArray();
	}

	/**
	 * Deletes matching files in fileDir only; entries in the rules cache are left in place.
	 */
	public void removeRules() {
		File dir = new File(fileDir);
		if (dir.exists()) {
			File[] files = dir.listFiles(new WFRSystemRulesFilenameFilter(sys));
			for (File file : files) {
				file.delete();
			}
		}
	}

	public synchronized void addRunningRule(WFRRule rule) {
		runningRules.put(rule.getRID(), rule);
	}

	public boolean ruleExists(String rulesName, String serverSuffix) throws Exception {
		return WebrunClassLoader.classFileExists(filePackage + a.a("") + Functions.reduceVariable(rulesName), serverSuffix);
	}

	/**
	 * In reloadable mode, an active debug session wins over profiling. Either one sets a session
	 * suffix and forces isDebugging, which is also passed as create's isServer argument. A cached
	 * rule is rebuilt only while debugging, and the hash check then usually skips the work. An
	 * uncached one is always built. Loading falls back to the unsuffixed class if the session
	 * class fails.
	 */
	public WFRRule getRuleClass(String rName, WFRRuleClient ruleClient, DBConnection conn, WFRFormData formData, boolean isDebugging) throws Exception {
		if (sys.isReloadable()) {
			boolean isProfiling = false;
			boolean isDebug = false;
			String sufix = "";
			if (ruleClient != null) {
				DebugManager depurador = DebugManager.getDebugManager(ruleClient.getSessionID(), sys);
				ProfileManager profiler = ProfileManager.getProfileManager(sys, ruleClient.getSessionID());
				if (depurador.isActive()) {
					isDebug = true;
					sufix = a.a("") + depurador.getSessionID();
					isDebugging = true;
				} else if (profiler.isActive()) {
					isProfiling = true;
					sufix = a.a("") + profiler.getSessionID();
					isDebugging = true;
				}
			}
			if (rules.containsKey(rName+sufix)) {
				if (isDebugging) {
					create(conn, rName, sufix, true, isDebugging, isDebug, isProfiling, true);
				}
			} else {
				create(conn, rName, sufix, false, isDebugging, isDebug, isProfiling, true);
			}
			WFRRule wfrRule;
			try {
				wfrRule = getCompiledRuleClass(rName, sufix, ruleClient, conn, formData);
			} catch (Exception e) {
				wfrRule = getCompiledRuleClass(rName, "", ruleClient, conn, formData);
			}
			wfrRule.setDevelopmentMode(isDebugging);
			return wfrRule;
		}
		// Non-reloadable systems skip compilation and cache, loading the deployed class by reduced
		// name.
		return getRuleInstance(rName, conn, ruleClient, formData);
	}

	/**
	 * Uses the same query and column decoding as create, but with no target check, suffix or
	 * compilation. The parsed root stays on the returned Rule. Unlike create, SQLExceptions
	 * propagate here.
	 */
	public Rule getRuleDefinition(DBConnection conn, String ruleName) throws Exception {
		conn = sys.getFRConnection(conn);
		ResultSet rs = null;
		PreparedStatement ps = null;
		Rule rule = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(a.a(""));
			sql.append(a.a(""));
			sql.append(a.a(""));
			ps = conn.getPreparedStatement(sql.toString());
			ps.setString(1, ruleName);
			rs = ps.executeQuery();
			if (rs.next()) {
				String nome = rs.getString(a.a(""));
				String hash = rs.getString(a.a(""));
				String descricao = rs.getString(a.a(""));

				String source = "";
				int index = rs.findColumn(a.a(""));

				switch (rs.getMetaData().getColumnType(index)) {
				case Types.BLOB:
				case Types.BINARY:
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
					boolean isBytes = true;
					if (isBytes) {
						byte[] b = rs.getBytes(index);
						if (Functions.isGZipCompressed(b)) {
							source = Functions.uncompressing(b);
						} else {
							source = new String(rs.getBytes(index), Settings.CHARSET);
						}
					}
					break;
				default:
					source = rs.getString(index);
				}

				rule = new Rule();
				rule.setNomeOriginal(nome);
				rule.setHash(hash);
				rule.setDescricao(descricao);
				String ruleClassName = RulesFunctions.reduceVariable(rule.getNomeOriginal());
				rule.setNome(ruleClassName);
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(source.trim()));
				SAXBuilder parser = new SAXBuilder();
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc;
				doc = parser.build(is);
				Element root = doc.getRootElement();
				rule.setRoot(root);
			} else {
				throw new WFRRuleException(ExceptionMessage.ERROR_RULE_NOT_FOUND, ruleName);
			}
		} finally {
			DBConnection.close(rs);
			sys.closeTempConnection(conn);
		}
		return rule;
	}

	/**
	 * Builds the path from the class folder, the package as folders, the reduced name and the
	 * suffix. The .NET form also prefixes the file name with the package.
	 */
	public String rulePath(String rulesName, String serverSuffix) {
		String result;
		if (!Functions.isDotNetPlatform()) {
			result = Functions.classFolder() + File.separator + filePackage.replace(a.a(""), File.separator) + File.separator + Functions.reduceVariable(rulesName) + a.a("") + serverSuffix;
		} else {
			result = Functions.classFolder() + File.separator + filePackage.replace(a.a(""), File.separator) + File.separator + filePackage + a.a("") + Functions.reduceVariable(rulesName) + a.a("") + serverSuffix
					+ a.a("");
		}
		return result;
	}

	/**
	 * Releases the generated function text and XML tree once they are no longer needed.
	 */
	private void cleanRule(Rule rule) {
		rule.setFunction(null);
		rule.setRoot(null);
	}

	/**
	 * Same as the three-argument form with an empty suffix, so the rule is cached under its bare
	 * name.
	 */
	public String createFromXML(DBConnection conn, Element rootRule) throws Exception {
		return createFromXML(conn, rootRule, "");
	}

}
