/*
 * Loads a system's flow functions from its database into a map keyed by name, then writes them out
 * as one generated Java class and one JavaScript file. The Java file is rewritten and compiled
 * only when a hash over all Java sources differs from the one recorded in the existing file, or
 * when the class is missing. setWebrunFunctions has to run before the compile methods, since they
 * read the map it fills, and removeFromSession empties it afterwards. Non-reloadable systems skip
 * both loading and generation.
 */
package wfr.rules;

import java.io.File;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.util.WebrunClassLoader;

/**
 * Funcoes dos fluxos do sistema: gera e compila a classe WebrunFunctions com
 * o codigo Java das funcoes e o arquivo de script com o codigo JavaScript.
 */
public class FlowMethodsManager implements Serializable {

	private static final long serialVersionUID = -5263318727019546812L;
	/**
	 * This one name serves as the Java file name, the generated class and part of the script file
	 * name.
	 */
	private static final String wfrRuleName = "WebrunFunctions";
	protected String filePackage;
	protected String fileDir;
	protected String fileToGenerate;
	/**
	 * Keyed by function name, so when two rows share a name the one read last wins.
	 */
	protected Map<String, FlowMethod> methods = new HashMap<String, FlowMethod>();
	protected WFRSystem sys;
	private String rulesFunctionsName;

	public FlowMethodsManager(WFRSystem sys) {
		this.sys = sys;
		fileDir = Functions.rulesSourceFolder() + a.a("") + sys.getCode().toLowerCase() + a.a("");
		filePackage = a.a("") + sys.getCode().toLowerCase() + a.a("");
		fileToGenerate = fileDir + wfrRuleName + ".java";
		// All paths use the lower-cased system code; system "ABC" writes its script to
		// jsRule/abcWebrunFunctions.js.
		rulesFunctionsName = "jsRule/" + sys.getCode().toLowerCase() + wfrRuleName + ".js";
	}

	protected int getHashInFileComment() {
		// Reads back the hash recorded in the file written last time, for comparison in
		// compileJavaFunctions.
		return Functions.getHashInFileComment(fileToGenerate);
	}

	/**
	 * Chamado depois que o codigo das funcoes foi gravado com o hash informado.
	 */
	protected void afterMethodsCreation(int hash) throws Exception {
	}

	protected void insertJavaComment(StringBuilder sb, String comment) {
		// A null or blank description adds nothing.
		if (comment == null || comment.trim().length() == 0) {
			return;
		}
		// Each comment has an opening line, one line per description line and a closing line, all
		// indented two spaces, so a three-line description yields five lines.
		sb.append("  ").append(a.a("")).append("\n");
		for (String line : comment.trim().split("\n")) {
			sb.append("  ").append(a.a("")).append(line).append("\n");
		}
		sb.append("  ").append(a.a("")).append("\n");
	}

	/**
	 * Carrega as funcoes do banco do sistema; so os sistemas recarregaveis geram
	 * o codigo das funcoes.
	 */
	public void setWebrunFunctions(DBConnection db) throws Exception {
		// The map is replaced before the reloadable check, so a non-reloadable system ends up with
		// no functions.
		methods = new HashMap<String, FlowMethod>();
		if (!sys.isReloadable()) {
			return;
		}
		// The connection comes from getFRConnection and is handed back through closeTempConnection
		// in finally, after its result set is closed.
		DBConnection conn = sys.getFRConnection(db);
		ResultSet rs = null;
		try {
			rs = conn.getResultSet(a.a(""));
			while (rs.next()) {
				FlowMethod method = new FlowMethod();
				method.setCode(rs.getLong(a.a("")));
				method.setName(rs.getString(a.a("")));
				method.setDescription(rs.getString(a.a("")));
				method.setJavaSource(rs.getString(a.a("")));
				method.setJavascriptSource(rs.getString(a.a("")));
				method.setDotNetSource(rs.getString(a.a("")));
				// The flag is read as text and converted with stringToBoolean.
				method.setDotNetFunction(Functions.stringToBoolean(rs.getString(a.a(""))));
				methods.put(method.getName(), method);
			}
		} finally {
			DBConnection.close(rs);
			sys.closeTempConnection(conn);
		}
	}

	public String compileJavaFunctions() throws Exception {
		// Compiles by default.
		return compileJavaFunctions(true);
	}

	/**
	 * Grava e compila a classe das funcoes quando o hash do codigo mudou ou a
	 * classe nao existe; retorna o arquivo do codigo.
	 */
	public String compileJavaFunctions(boolean compile) throws Exception {
		if (sys.isReloadable()) {
			StringBuilder sources = new StringBuilder();
			for (FlowMethod method : methods.values()) {
				// Sources are joined in the map's iteration order; a null source adds the text
				// "null" to the hashed string.
				sources.append(method.getJavaSource());
			}
			int hash = Math.abs(sources.toString().hashCode());
			// Both conditions are needed to skip work: an unchanged hash and a class file already
			// on disk.
			if (hash == getHashInFileComment() && WebrunClassLoader.classFileExists(filePackage + a.a("") + wfrRuleName)) {
				return fileToGenerate;
			}
			StringBuilder jFile = new StringBuilder();
			jFile.append(a.a("")).append("\n");
			// The hash goes into the file header, where getHashInFileComment finds it on the next
			// call.
			jFile.append(a.a("")).append(a.a("")).append(hash).append("\n");
			jFile.append(a.a("")).append("\n");
			jFile.append(a.a("")).append(filePackage).append(a.a(""));
			jFile.append(a.a("")).append(wfrRuleName).append(a.a(""));
			for (FlowMethod method : methods.values()) {
				String source = method.getJavaSource();
				// Blank sources are left out of the class even though they took part in the hash.
				if (source != null && source.trim().length() > 0) {
					jFile.append("\n");
					insertJavaComment(jFile, method.getDescription());
					jFile.append("  ").append(source.trim()).append("\n");
				}
			}
			jFile.append(a.a(""));
			Functions.saveBytesToFile(jFile.toString().getBytes(Settings.CHARSET), fileToGenerate);
			// The hook runs after the file is saved and before any compilation.
			afterMethodsCreation(hash);
			// With compile false the source is saved but not compiled, so the next call rewrites
			// it unless a class file already exists.
			if (compile) {
				Functions.compileFile(fileToGenerate, wfrRuleName);
			}
		}
		// The path is returned even for non-reloadable systems, where nothing was written.
		return fileToGenerate;
	}

	/**
	 * Grava o arquivo de script com o codigo JavaScript das funcoes.
	 */
	public void compileJavascriptFunctions() throws Exception {
		// Unlike the Java class, the script has no hash check and is rewritten on every call.
		if (sys.isReloadable()) {
			StringBuilder jsFile = new StringBuilder();
			for (FlowMethod method : methods.values()) {
				String source = method.getJavascriptSource();
				if (source != null && source.trim().length() > 0) {
					insertJavaComment(jsFile, method.getDescription());
					jsFile.append("  ").append(source.trim()).append("\n");
				}
			}
			// The script path is resolved under WFRConfig.dir().
			Functions.saveBytesToFile(jsFile.toString().getBytes(Settings.CHARSET), WFRConfig.dir() + File.separator + rulesFunctionsName);
		}
	}

	/**
	 * Libera as funcoes carregadas depois que o codigo foi gerado.
	 */
	public void removeFromSession() {
		// The map is emptied in place, so setWebrunFunctions must run again before compiling, or
		// the generated files carry no functions.
		methods.clear();
	}

	public String getRulesFunctionsName() {
		return rulesFunctionsName;
	}
}
