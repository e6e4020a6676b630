/*
 * Lists the rule kinds HTMLAction.getAction can filter by; only JS.
 */
package wfr.rules;

public enum WFRAvailableRuleType {
	JS
}
