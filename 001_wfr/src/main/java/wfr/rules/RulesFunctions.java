/*
 * Static delegates that forward each call unchanged to the same-named method of wfr.util.Functions
 * and return its result.
 */
package wfr.rules;

import wfr.util.Functions;

public class RulesFunctions {


	public static String reduceVariable(String str, boolean reduzir) {
		return Functions.reduceVariable(str, reduzir);
	}

	public static String reduceVariable(String str) {
		return Functions.reduceVariable(str);
	}

	public static String translateAcentos(String str) {
		return Functions.translateAcentos(str);
	}

}
