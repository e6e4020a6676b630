package wfr.rules;

public enum WFRRuleType {
	NULL, STRING, LONG, DOUBLE, BOOLEAN, DATE, OBJECT, RESULTSET
}
