/*
 * Turns the actions bound to one event of a component, form or system into JavaScript command
 * strings. getAction sends a rule to a direct client call when the action is a client rule, or
 * when it is not a server rule and names a known JS rule. Otherwise it emits a server call that
 * carries the event and the current execute-rule type. getJsParams builds the arguments of client
 * calls from the action's parameter lines. The execute-rule type is instance state that persists
 * across calls until it is reset.
 */
package wfr.sys.HTMLInterface;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.com.ActionType;
import wfr.com.ComponentInterface;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.rules.RulesFunctions;
import wfr.rules.WFRAvailableRuleType;
import wfr.sys.WFRData;
import wfr.util.Functions;

/**
 * Gera os comandos javascript das ações associadas aos eventos de um componente,
 * de um formulário ou do sistema.
 */
public class HTMLAction implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int DEFAULT_EXECUTE_RULE_TYPE = 0;

	/**
	 * Parameter patterns, tried by getJsParams in this order: literal, field without database
	 * binding, then field.
	 */
	private static final Pattern literalPattern = Pattern.compile(a.a(""));

	private static final Pattern fieldPattern = Pattern.compile(a.a(""));

	private static final Pattern fieldNoDBAwarePattern = Pattern.compile(a.a(""));

	private WFRSystem sys;
	private ComponentInterface com;
	/**
	 * Set before getAction and kept for all later calls; setExecuteRuleTypeAsDefault restores 0.
	 */
	private int executeRuleType = DEFAULT_EXECUTE_RULE_TYPE;

	public HTMLAction(WFRData data, WFRSystem sys, ComponentInterface com, ResultSet rs, HTMLElement element) {
		this.sys = sys;
		this.com = com;
	}

	public void setExecuteRuleType(int executeRuleType) {
		this.executeRuleType = executeRuleType;
	}

	public void setExecuteRuleTypeAsDefault() {
		this.executeRuleType = DEFAULT_EXECUTE_RULE_TYPE;
	}

	public boolean hasRuleAction() {
		// Scans every event of the component and stops at the first rule action.
		for (List<WFRAction> actions : com.getAllActions().values())
			for (WFRAction action : actions)
				if (action.isRule())
					return true;
		return false;
	}

	public List<String> getAction(String event) throws Exception {
		return getAction(event, null);
	}

	/**
	 * Comandos das ações do evento; com ruleType, apenas as regras desse tipo.
	 */
	public List<String> getAction(String event, WFRAvailableRuleType ruleType) throws Exception {
		List<String> commands = new ArrayList<String>();
		List<WFRAction> actions = com.getActions(event);
		// An event with no actions gives an empty list, never null.
		if (actions == null)
			return commands;

		WFRForm form = com.getForm();
		// When there is no form, or the owner is not a WFRComponent, the code is an empty string
		// in the command.
		String formCode = form != null ? form.getCodeStr() : "";
		String comCode = com instanceof WFRComponent ? ((WFRComponent) com).getCodeStr() : "";

		for (WFRAction action : actions) {
			if (action.isRule()) {
				String ruleName = action.getParam(a.a(""));
				// A client call is made when the action is marked client, or when it is not marked
				// server and the JS manager knows the rule name. Otherwise a server call is made,
				// but only when no ruleType filter is given, so a filtered call returns client
				// calls alone.
				if (action.isClientRule() || (!action.isServerRule() && sys.getJSManager().isJSRule(ruleName)))
					commands.add(a.a("") + sys.getCode() + a.a("") + formCode + a.a("") + RulesFunctions.reduceVariable(ruleName, false)
							+ a.a("") + getJsParams(action, form) + a.a(""));
				else if (ruleType == null)
					commands.add(a.a("") + sys.getCode() + a.a("") + formCode + a.a("") + comCode + a.a("")
							+ Functions.stringToJs(event) + a.a("") + executeRuleType + a.a(""));
			} else if (action.getType() == ActionType.CHANGE_VALUE && ruleType == null) {
				// Value changes are emitted only when no rule type filter is given; other non-rule
				// action types produce no command.
				commands.add(a.a("") + formCode + a.a("") + Functions.stringToJs(action.getParam(a.a(""))) + a.a(""));
			}
		}
		return commands;
	}

	/**
	 * Parâmetros da regra javascript: literais como texto, campos e componentes pelo código do componente.
	 */
	private String getJsParams(WFRAction action, WFRForm form) {
		StringBuilder params = new StringBuilder();
		// One parameter per line of the action's parameter text.
		List<String> list = Functions.stringToList(action.getParam(a.a("")), "\n", a.a(""));
		for (int i = 0; i < list.size(); i++) {
			String param = list.get(i);
			// The separator goes before every parameter except the first.
			if (i > 0)
				params.append(a.a(""));
			Matcher m;
			WFRComponent component = null;
			// The first pattern that finds a match decides; a literal is escaped with
			// Functions.stringToJs, quoted, and the loop moves on.
			if ((m = literalPattern.matcher(param)).find()) {
				params.append(a.a("")).append(Functions.stringToJs(m.group(1))).append(a.a(""));
				continue;
			} else if (form != null && (m = fieldNoDBAwarePattern.matcher(param)).find()) {
				component = form.getComponentByName(m.group(1));
			} else if (form != null && (m = fieldPattern.matcher(param)).find() && m.group(1).length() > 0) {
				// A field bound to several components resolves to the first; an empty field group
				// is skipped.
				List<WFRComponent> components = form.getComponentsByField2(m.group(1));
				component = components != null && !components.isEmpty() ? components.get(0) : null;
			}
			// A component that was found passes its numeric code; an unmatched parameter or
			// missing component gets the fixed fallback text instead.
			params.append(component != null ? String.valueOf(component.getCode()) : a.a(""));
		}
		return params.toString();
	}
}
