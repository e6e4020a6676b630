/*
 * Builds a JavaScript file with the compiled functions of one form's rules, and reports which
 * script name a page should load. process runs the dependency rule for the form inside a
 * transaction. It then gets the rule list and file name from a dependence object, compiles each
 * new or changed rule, and caches it by code and by name. The file goes in the jsRule folder under
 * the config directory and is written only if it does not exist yet. getJsName returns a debug,
 * reduced or plain name based on the jsName that process set.
 */
package wfr.rules;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRRuleJSManager {
	private WFRSystem sys;
	/**
	 * Caches keyed by rule name and by rule code. They are kept across calls, so unchanged rules
	 * are not compiled again.
	 */
	private Map<String, Rule> rulesMapByNome = new HashMap<String, Rule>();
	public final static String RULE_DEP_NAME = "WFR - Gerar depend\u00eancias";
	private static Logger logger = Logger.getLogger(WFRRuleJSManager.class);

	private static final String FILE_DIR = "jsRule";
	private Map<Long, Rule> rulesMapByCodigo = new HashMap<Long, Rule>();
	private WFRRuleJSCompiler ruleJSCompiler;
	private WFRForm form;
	private String jsName;
	/**
	 * Lets the debug branch of getJsName reprocess rules only once for each manager.
	 */
	private boolean firstGetJsName = true;

	public boolean hasJsFile() {
		// True once process has set a name, either from the shared JS manager or after a nonzero
		// dependence hash.
		return jsName != null;
	}

	public void process(DBConnection connection) throws Exception {
		if (sys.getJSManager().distinctJSSupport()) {
			try {
				WFRRule ruleDependence = sys.getRuleManager().getRuleClass(RULE_DEP_NAME, new WFRRuleClient(sys, null, new PrintWriter(new StringWriter())), connection, new WFRFormData(), false);
				connection.startTransaction();
				ruleDependence.start(new Variant(this.form.getCode()));
				connection.commitTransaction();

				WFRRuleJSDependence dependence = new WFRRuleJSDependence(sys,this.form.getCode());

				dependence.process(connection);

				// A zero hash leaves jsName untouched and writes no file.
				if (dependence.getHash() != 0) {
					String jsPath = FILE_DIR + File.separator + dependence.getJSFileName();
					File jsFile = new File(WFRConfig.dir() + File.separator + jsPath);

					List rules = dependence.getJSRules(connection);

					StringBuilder sb = new StringBuilder();
					sb.append(a.a(""));
					sb.append("\n");

					for (Iterator it = rules.iterator(); it.hasNext();) {
						Rule rule = (Rule) it.next();
						// Compiles only when generateFunction reports the rule as new or as having
						// a different hash.
						if (this.generateFunction(rule, rulesMapByCodigo)) {
							String functionCode = this.ruleJSCompiler.getJsFunction(rule);
							rule.setFunction(functionCode.replace(a.a(""), rule.getNome()));

							this.rulesMapByCodigo.put(rule.getCodigo(), rule);
							this.rulesMapByNome.put(rule.getNome(), rule);
						}
					}

					// Appends every cached function, including ones cached by earlier calls,
					// between the a.a texts.
					sb.append(this.getJsFunctions(rulesMapByCodigo));
					sb.append(a.a(""));

					logger.info("SYSTEM", this.sys.getCode(),
							a.a(""));

					jsName = jsPath.replace('\\', '/');
					// An existing file with this name is reused and never overwritten.
					if (!jsFile.exists()) {
						saveFile(sb.toString(), jsName);
					}
				}
			} catch (Exception e) {
				// Any failure above is rolled back and only logged; process does not rethrow.
				connection.rollbackTransaction();
				logger.error("SYSTEM", this.sys.getCode(), e.getMessage(), e);
			}
		} else {
			jsName = sys.getJSManager().getJsName();
		}
	}

	public String getRulesFunctionsName() {
		return this.sys.getFlowMethodsManager().getRulesFunctionsName();
	}

	public WFRRuleJSManager(WFRSystem system, WFRForm form) throws Exception {
		this.sys = system;
		this.form = form;

		ruleJSCompiler = new WFRRuleJSCompiler(system);
	}

	public String getJsName() {
		return getJsName((HTMLInterface) HTMLInterface.CURRENT_REQUEST.get().getAttribute(a.a("")));
	}

	private void saveFile(String content, String fileName) throws IOException {
		File dir = new File(WFRConfig.dir() + File.separator + FILE_DIR);

		if (!dir.exists()) {
			dir.mkdirs();
		}
		Functions.saveBytesToFile(content.getBytes(Settings.CHARSET), WFRConfig.dir() + File.separator + fileName);
	}

	/**
	 * Returns true if no rule with this code is cached, storing the rule as a side effect, or if
	 * the cached hash differs. For example, cached hash "x1" against incoming "x2" gives true, and
	 * equal hashes give false.
	 */
	private boolean generateFunction(Rule rule, Map<Long, Rule> rulesByCodigo) {
		boolean result = false;
		Rule existing;
		if ((existing = rulesByCodigo.get(rule.getCodigo())) == null) {
			rulesByCodigo.put(rule.getCodigo(), rule);
			result = true;
		} else {
			if (!existing.getHash().equals(rule.getHash())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns name of javascript file
	 */
	public String getJsName(HTMLInterface htmlInterface) {
		// In a reloadable system with an active debug session, the session id is spliced into the
		// returned name.
		if (this.sys.isReloadable()) {
			DebugManager debugManager = DebugManager.getDebugManager(HTMLInterface.CURRENT_REQUEST.get().getSession().getId(), this.sys);
			boolean active = debugManager.isActive();

			if (active) {
				if (firstGetJsName) {
					if (htmlInterface != null) {
						try {
							sys.getJSManager().processRules(htmlInterface.getData().connection());
						} catch (Exception e) {
							logger.error(htmlInterface.getUser(), sys.getCode(), e);
						}
					}
					firstGetJsName = false;
				}
				return jsName.replace(a.a(""), a.a("") + debugManager.getSessionID() + a.a(""));
			}
		}

		if (htmlInterface != null) {
			// Outside development mode, with dynamic import enabled, the shared reduced script
			// name is used instead.
			if (!htmlInterface.isDevelopmentMode() && sys.isDynamicallyImportJSRule()) {
				return sys.getJSManager().getReducedJsName();
			}
		}
		return jsName;
	}

	public boolean isJSRule(String name) throws Exception {
		return sys.getJSManager().isJSRule(name);
	}

	private String getJsFunctions(Map<Long, Rule> rulesByCodigo) {
		StringBuilder sb = new StringBuilder();
		// Output order follows the HashMap, not the order of the rule list.
		for (Iterator it = rulesByCodigo.values().iterator(); it.hasNext();) {
			Rule rule = (Rule) it.next();
			sb.append(rule.getFunction());
		}
		return sb.toString();
	}
}
