/*
 * Accepts a file when its name, cut at the first dot, equals the reduced name of some rule in the
 * system's rule manager.
 */
package wfr.rules;

import java.io.File;
import java.io.FilenameFilter;

import wfr.com.WFRSystem;

/**
 * Aceita os arquivos gerados para as regras carregadas do sistema: o nome do
 * arquivo, sem a extensao, e o nome reduzido da regra (WFRRuleManager.create).
 */
public class WFRSystemRulesFilenameFilter implements FilenameFilter {

	private WFRSystem sys;

	public WFRSystemRulesFilenameFilter(WFRSystem sys) {
		this.sys = sys;
	}

	@Override
	public boolean accept(File dir, String name) {
		int index = name.indexOf('.');
		// Example: abc.min.js gives abc; a name with no dot is compared whole.
		String ruleFile = index > -1 ? name.substring(0, index) : name;
		// Reduces and scans every rule name on each call, and the comparison is exact and
		// case-sensitive.
		for (String rule : sys.getRuleManager().getRulesNameList()) {
			if (RulesFunctions.reduceVariable(rule).equals(ruleFile)) {
				return true;
			}
		}
		return false;
	}
}
