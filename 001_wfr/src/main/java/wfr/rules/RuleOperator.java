/*
 * Pairs the operator's SQL text, which toString returns so it can be appended directly, with the
 * flag that tells function form from infix form.
 */
package wfr.rules;

/**
 * Operador SQL de uma regra: uma funcao, escrita antes dos parametros, ou um
 * operador, escrito entre eles (WFRRuleCompilerAb.parseSQLFunction).
 */
public class RuleOperator {

	private String operator;
	private boolean function;

	public RuleOperator(String operator, boolean function) {
		this.operator = operator;
		this.function = function;
	}

	public boolean isFunction() {
		return function;
	}

	@Override
	public String toString() {
		return operator;
	}
}
