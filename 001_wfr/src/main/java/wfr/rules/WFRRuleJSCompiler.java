/*
 * Turns a rule's XML tree into the text of one JavaScript function, reusing the parsing in
 * WFRRuleCompilerAb and overriding every SQL hook to reject the element. getJsFunction resets the
 * shared output and name tables and records the referenced components. It then maps parameters and
 * variables to array slots, parses the action, and appends one nested method per referenced
 * component. That state lives in instance fields, so one instance compiles one rule at a time.
 */
package wfr.rules;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;

/**
 * Compilador das regras cliente: gera uma funcao JavaScript por regra com os
 * mesmos passos do compilador das regras servidor. As regras cliente nao
 * acessam o banco, os elementos SQL sao recusados.
 */
public class WFRRuleJSCompiler extends WFRRuleCompilerAb {

	public WFRRuleJSCompiler(WFRSystem sys) {
		this.sys = sys;
	}

	/**
	 * Returns the JavaScript function of the rule; its name is left as a
	 * placeholder, that WFRRuleJSManager replaces with the rule name.
	 */
	public String getJsFunction(Rule rule) throws Exception {
		// Clears the state left by the previous rule, because WFRRuleJSSystemManager reuses one
		// compiler for all of its rules.
		this.rule = rule;
		classContent = new StringBuilder();
		input.clear();
		variable.clear();
		referenceMethods.clear();
		Element ruleRoot = rule.getRoot();

		for (Iterator i = ruleRoot.getChild(ACTION).getDescendants(REFERENCE_FILTER); i.hasNext();) {
			Element reference = (Element) i.next();
			String attr = reference.getAttributeValue(COMPONENTNAME);
			if (attr != null) {
				// Keyed by trimmed component name; a name found again overwrites the earlier flag,
				// so each name gets exactly one method below.
				referenceMethods.put(attr.trim(), descendantFromLoop(reference) && !isReturnLastReferenceElement(ruleRoot, attr));
			}
		}

		insertComment(classContent, rule.getDescricao(), "");
		classContent.append(a.a("")).append(a.a("")).append(a.a(""));
		List params = ruleRoot.getChildren(PARAM);
		for (int j = 0; j < params.size(); j++) {
			// Parameters map to slots by position: the first gets index 0 and the third gets index
			// 2; variables below follow the same scheme.
			putInput(((Element) params.get(j)).getValue(), a.a("") + j + "]");
		}
		List vars = ruleRoot.getChildren(VAR);
		for (int j = 0; j < vars.size(); j++) {
			putVariable(((Element) vars.get(j)).getValue(), a.a("") + j + "]");
		}
		classContent.append(a.a("") + getArray(vars) + a.a(""));
		appendNewLine(classContent);

		// Parsed only after parameters and variables are registered, at one tab of indentation.
		parseAction(ruleRoot.getChild(ACTION), tab(1), null);

		// One method per collected component name, each body parsed at two tabs inside the
		// function.
		for (String f : referenceMethods.keySet()) {
			appendTab(classContent);
			classContent.append(a.a("")).append(f).append(a.a(""));
			appendNewLine(classContent);
			classContent.append(parseMethod(ruleRoot, f, tab(2)));
			appendTab(classContent);
			classContent.append(a.a(""));
			appendNewLine(classContent);
		}
		classContent.append(a.a(""));
		appendNewLine(classContent);
		return classContent.toString();
	}

	/**
	 * SQL elements reach only these overrides in the client compiler; each one reports
	 * ERROR_RULE_UNKNOWN_TYPE for the element through gerarMensagemErro.
	 */
	@Override
	protected void parseCompose(Element element, List<String> sqlParameters, String tab, String eol, StringBuilder buffer) throws Exception {
		gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
	}

	@Override
	protected void parseSQLInsert(Element element, List<String> parameters, String tab, StringBuilder buffer) throws Exception {
		gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
	}

	@Override
	protected void parseSQLUpdate(Element element, List<String> parameters, String tab, StringBuilder buffer) throws Exception {
		gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
	}

	@Override
	protected void parseSQLDelete(Element element, List<String> parameters, String tab, StringBuilder buffer) throws Exception {
		gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
	}

	@Override
	protected void parseSQLConstant(Element parent, String tab, String eol, StringBuilder buffer) throws Exception {
		gerarMensagemErro(parent, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
	}

	@Override
	protected RuleOperator getSqlFunctionOp(Element element, String realName) throws Exception {
		gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
		return null;
	}
}
